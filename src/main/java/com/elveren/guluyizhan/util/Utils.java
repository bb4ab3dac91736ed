/*
 * Helpers for a vehicle app's screens that turn raw server values into display text or drawable
 * ids: error codes, status flags, tire flags, timestamps and GPS strings become Chinese text, and
 * mileage digits and door states become icon resources. Other methods read the app version, launch
 * an APK install, check phone numbers, and read or write strings in SharedPreferences. serialize
 * turns a UserPermission into a URL-encoded string that setCache can store, and deserialize
 * reverses it. The fields DoorType, types, startTime and endTime are shared instance state that
 * each call overwrites, so setDoor and getVersionName can return a value left by an earlier call.
 */
package com.elveren.guluyizhan.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.UserPermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Utils implements Serializable{
//	错误码定义帮助类
	public static final String ERROR_OK="正常";//0 正常
	public static final String ERROR_UNKNOWN="V1001：服务器开小差啦，请重新登录吧---";//1001 服务器异常
	public static final String ERROR_NET_FAILED="网络异常";//1002 网络连接异常
	public static final String ERROR_INPUT_INVAILED="参数输入错误";//1003 输入格式错误
	public static final String ERROR_DB_CONN_FAILED="数据库连接错误";//1004 数据库连接错误
	public static final String ERROR_SQL_EXCEPTION="SQL查询错误";//1005 sql执行异常
	public static final String ERROR_GATEWAY_FAILED="网络访问请求未到达网关服务";//1006 网关未连接
	public static final String ERROR_AUTH_FAILED="身份验证不通过，无操作权限";//1007 鉴权不同过
	public static final String ERROR_NO_DATA_FOUND="无数据";//1008 无数据
	public static final String ERROR_TIME_OUT="会话或操作超时，请重新登录获取接口凭证";//1009 操作超时
	public static final String ERROR_REMOTE_CTRL_FAILED="远程控制失败";//1010 远程控制失败
	public static final String ERROR_SMS_SEND_FAILED="短信发送失败";//1011 短信发送失败
	public static final String ERROR_OWNER_ALREADY_BINDED="车主信息已绑定";//1012车主信息已绑定
	public static final String ERROR_OWNER_BINDING_FAILED="车主信息绑定失败";//1013车主信息绑定失败
	public static final String ERROR_NO_UPDATE_MATCH="无升级包";//1014无升级包
	public static final String ERROR_UPDATE_MATCH="升级包匹配";//1015升级包匹配
	public static final String ERROR_SESSION_FAILED="会话失败";//1016Session验证失败
	public static final String ERROR_REMOTE_NOT_ALLOW="禁止远程控制";//1017禁止远程控制
	public static final String ERROR_POWER_FAILED="未上电或上电失败";//1018未上电或上电失败
	
	
	public static final String ERROR_WAKEUP_FAILED="远程唤醒失败";//2000远程唤醒失败
	
	/**
	 * Last door drawable picked by setDoor; it starts null and is kept when a call matches no
	 * branch.
	 */
	private Integer DoorType;
	/**
	 * Last result of getVersionName; it is returned unchanged when the type argument is neither
	 * "name" nor "code".
	 */
	private String types;
	/**
	 * Timing marks shared by serialize and deserialize, used only for the log line that reports
	 * elapsed milliseconds.
	 */
	private Long startTime;
	private Long endTime;
	/**
	 * Digit icons indexed by the digit's own value, so ico[7] is the icon for '7'.
	 */
	private int[] ico={R.mipmap.math_0,R.mipmap.math_1,R.mipmap.math_2,R.mipmap.math_3,R.mipmap.math_4,
			R.mipmap.math_5,R.mipmap.math_6,R.mipmap.math_7,R.mipmap.math_8,R.mipmap.math_9};
	/**
	 * Left doors are stored close then open, but right doors are stored open then close, so
	 * setDoor uses indexes 5/4 and 7/6 for the right side.
	 */
	private int[] door= {R.mipmap.left_center_door_close,R.mipmap.left_center_door_open,R.mipmap.left_behind_door_close,R.mipmap.left_behind_door_open,
			             R.mipmap.right_center_door_open,R.mipmap.right_center_door_close,R.mipmap.right_behind_door_open,R.mipmap.right_behind_door_close};
	public String GetErrorMsg(Integer ErrorCode) {
		String msg="";
		// Any code outside the listed cases gives an empty string, not an error.
		switch (ErrorCode) {
			case 0: msg=ERROR_OK;break;
			case 1001: msg=ERROR_UNKNOWN;break;
			case 1002: msg=ERROR_NET_FAILED;break;
			case 1003: msg=ERROR_INPUT_INVAILED;break;
			case 1004: msg=ERROR_DB_CONN_FAILED;break;
			case 1005: msg=ERROR_SQL_EXCEPTION;break;
			case 1006: msg=ERROR_GATEWAY_FAILED;break;
			case 1007: msg=ERROR_AUTH_FAILED;break;
			case 1008: msg=ERROR_NO_DATA_FOUND;break;
			case 1009: msg=ERROR_TIME_OUT;break;
			case 1010: msg=ERROR_REMOTE_CTRL_FAILED;break;
			case 1011: msg=ERROR_SMS_SEND_FAILED;break;
			case 1012: msg=ERROR_OWNER_ALREADY_BINDED;break;
			case 1013: msg=ERROR_OWNER_BINDING_FAILED;break;
			case 1014: msg=ERROR_NO_UPDATE_MATCH;break;
			case 1015: msg=ERROR_UPDATE_MATCH;break;
			case 1016: msg=ERROR_SESSION_FAILED;break;
			case 1017: msg=ERROR_REMOTE_NOT_ALLOW;break;
			case 1018: msg=ERROR_POWER_FAILED;break;
			case 2000: msg=ERROR_WAKEUP_FAILED;break;
			default: msg="";
		}
		return msg;
	}
	/**1、将时间戳转换为时间**/
	public static String getStrTime(String ts) {
		String time = null;
		if(null != ts){
			// Formats in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
			// The string must hold epoch milliseconds; text that is not numeric throws
			// NumberFormatException. For example, "0" formats as the epoch instant in local time.
			long lts = Long.valueOf(ts);
			time = sdf.format(new Date(lts));
		}else{
			System.out.println("时间为空！");
		}
		return time;
	}
	/**
	 * 判断手机号码合法性
	 * @param mobileNums
	 * @return
	 */
	public boolean IsTel(String mobileNums) {
		// Matches exactly 11 digits that start with 1, where the second and third digits must be
		// 3x, 45, 47, 5x except 54, 8x or 70; for example, "13812345678" matches and "14012345678"
		// does not.
		String telRegex = "^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|70)\\d{8}$";
		return Pattern.compile(telRegex).matcher(mobileNums).matches();
	}
	
	/**
	 * 针对不同label对状态进行不同的处理
	 * @param state
	 * @param tag
	 */
	public String getState(String state,String tag){
		// Each tag maps "0" and "1" (for some tags "2" as well) to text; an unknown tag, or a
		// state the tag does not list, is returned unchanged.
		if(tag.equals("OPEN_CLOSE")){
			if(state.equals("0")){
				state="关闭";
			}if(state.equals("1")){
				state="开启";
			}
		}else if(tag.equals("START_STOP")){
			if(state.equals("0")){
				state="停止";
			}if(state.equals("1")){
				state="运行中";
			}
		}else if(tag.equals("CLOCK_UNCLOCK")){
			if(state.equals("1")){
				state="已锁";
			}if(state.equals("0")){
				state="未锁";
			}
		}else if(tag.equals("FAIND_UNFIND")){
			if(state.equals("0")){
				state="非寻车状态";
			}if(state.equals("1")){
				state="寻车状态";
			}
		}else if(tag.equals("ONLINE_OFFLINE")){
			if(state.equals("0")){
				state="离线";
			}if(state.equals("1")){
				state="在线";
			}
		}else if(tag.equals("POWERON_POWEROFF")){
			if(state.equals("0")){
				state="未上电";
			}if(state.equals("1")){
				state="上电";
			}
		}else if(tag.equals("ONLINE_OFFLINE")){
		}else if(tag.equals("AC_MODEL")){
			// AC_MODEL is the only tag whose unlisted states become "无数据" instead of passing
			// through.
			if(state.equals("0")){
				state="无模式";
			}
			else if(state.equals("1")){
				state="一键除霜";
			}
			else if(state.equals("2")){
				state="最大制冷";
			}
			else if(state.equals("3")){
				state="最大制热";
			}
			else if(state.equals("4")){
				state="负离子";
			}
			else if(state.equals("5")){
				state="座舱清洁";
			}
			else if(state.equals("6")){
				state="全自动";
			}else{
				state="无数据";
			}
		}else if(tag.equals("WINDOW_MOVE")){
			if(state.equals("0")){
				state="车窗静止";
			}
			else if(state.equals("1")){
				state="车窗运动";
			}
		}else if(tag.equals("PARK_BREAK")){
			if(state.equals("0")){
				state="松开";
			}
			else if(state.equals("1")){
				state="拉上";
			}
			else if(state.equals("2")){
				state="";
			}
		}else if(tag.equals("EPB")){
			if(state.equals("1")){
				state="松开";
			}
			else if(state.equals("2")){
				state="拉上";
			}
			else if(state.equals("0")){
				state="";
			}
		}
		return state;
	}
	
	/**
	 * tire字段根据不同值给出提示文字
	 * @param TireStatus
	 */
	public String setTire(String TireStatus){
		String type;
		// Only "1" and "2" produce warning text; "0" and every other value give an empty string.
		if(TireStatus.equals("1")){
			type="胎压过高";
		}
		else if(TireStatus.equals("0")){
			type="";
		}
		else if(TireStatus.equals("2")){
			type="建议补气";
		}else{
			type="";
		}
		return type;
	}
	
	/**
	 * 时间补齐两位（空串为"00"），带小数时取整数部分
	 * @param date
	 */
	public String handleDate(String date){
		String after_handle="00";
		if(date.length()>0){
			// "" gives "00", "5" gives "05", "12.7" gives "12" and "3.5" gives "03".
			if(date.length()==1){
				after_handle="0"+date;
			}else{
				// Keeps only the part before the first dot; ".5" gives an empty string, because
				// its integer part is empty and is not padded.
				String[] split_date = date.split("\\.");
				after_handle=split_date[0].length()==1?"0"+split_date[0]:split_date[0];
			}
		}
		return after_handle;
	}
	
	/**
	 * 返回当前数字所对应的Icon list
	 * @return
	 */
	public List<Integer> getIcon(String mileage){
		List<Integer> list=new ArrayList<>();
		// Left-pads with zero icons up to six; for example, "1234" yields icons 0,0,1,2,3,4, while
		// input longer than six is not cut.
		if(mileage.length()<6){
			for(int i=0;i<6-mileage.length();i++){
				list.add(setIco('0'));
			}
		}
		for(int i=0;i<mileage.length();i++){
			list.add(setIco(mileage.charAt(i)));
		}
		return list;
	}

	public Integer setIco(char chars){
		int icos=ico[0];
		// Any non-digit character falls back to the zero icon set above.
		switch (chars) {
			case '0':icos=ico[0];break;
			case '1':icos=ico[1];break;
			case '2':icos=ico[2];break;
			case '3':icos=ico[3];break;
			case '4':icos=ico[4];break;
			case '5':icos=ico[5];break;
			case '6':icos=ico[6];break;
			case '7':icos=ico[7];break;
			case '8':icos=ico[8];break;
			case '9':icos=ico[9];break;
			default:break;
		}
		return icos;
	}
	
	/**
	 * 判断开关状态改变门
	 * @param state
	 * @return
	 */
	public Integer setDoor(String direction,String state){
		// Direction is one of FL, FR, RL or RR and state is "0" closed or "1" open; any other pair
		// leaves DoorType as it was.
		if(direction.equals("FL")){
			if(state.equals("0")){
				DoorType=door[0];
			}else if(state.equals("1")){
				DoorType=door[1];
			}

		}else if(direction.equals("FR")){
			if(state.equals("0")){
				DoorType=door[5];
			}else if(state.equals("1")){
				DoorType=door[4];
			}

		}else if(direction.equals("RL")){
			if(state.equals("0")){
				DoorType=door[2];
			}else if(state.equals("1")){
				DoorType=door[3];
			}

		}else if(direction.equals("RR")){
			if(state.equals("0")){
				DoorType=door[7];
			}else if(state.equals("1")){
				DoorType=door[6];
			}

		}
		return DoorType;
	}

	/**
	 * 获取当前版本号及名称
	 * @param context
	 * @param type "name" || "code"
	 * @return
	 */
	public String getVersionName(Context context,String type) throws Exception{
		PackageManager packageManager =context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
		// Both checks run, but only one can match; versionCode is turned into text so both cases
		// return a String.
		if(type.equals("name")){
			types =packInfo.versionName;
		}
		if(type.equals("code")){
			types=packInfo.versionCode+"";
		}
		return types;
	}

	/**
	 * 安装下载的应用
	 * @param file
	 */
	public void installApk(File file,Context context){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets a non-activity Context start the installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
		// Ends this app's own process right after handing off to the installer, so code after the
		// call never runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * 序列化
	 * @param userPermission
	 * @return
	 * @throws IOException
	 */
	public String serialize(UserPermission userPermission) throws IOException {
		startTime = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		// The stream writes standard Java serialization bytes, including a header, into memory.
		ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(userPermission);
		// ISO-8859-1 maps each byte to one char without loss, and URL-encoding then makes the
		// result plain ASCII, fit for a SharedPreferences string.
		String serStr = URLEncoder.encode(byteArrayOutputStream.toString("ISO-8859-1"), "UTF-8");
		objectOutputStream.close();
		byteArrayOutputStream.close();
		Log.d("serial", "serialize str ="+serStr);
		endTime = System.currentTimeMillis();
		Log.d("serial", "序列化耗时为:"+(endTime-startTime));
		return serStr;
	}
	/**
	 * 反序列化
	 * @param str
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public UserPermission deserialize(String str) throws IOException,
			ClassNotFoundException {
		startTime = System.currentTimeMillis();
		// Reverses serialize step by step: URL-decode, then ISO-8859-1 back to the exact original
		// bytes.
		String redStr = URLDecoder.decode(str, "UTF-8");
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				redStr.getBytes("ISO-8859-1"));
		ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
		// Throws ClassCastException if the stored object is not a UserPermission.
		UserPermission PermissionList = (UserPermission) objectInputStream.readObject();
		objectInputStream.close();
		byteArrayInputStream.close();
		endTime = System.currentTimeMillis();
		Log.d("serial", "反序列化耗时为:"+(endTime-startTime));
		return PermissionList;

	}

	public String getCache(String key,Context context,String prefPath){
		SharedPreferences pref=context.getSharedPreferences(prefPath,Context.MODE_PRIVATE);
		// Returns null when the key was never set.
		String pan=pref.getString(key,null);
		Log.e("tag", "获取的缓存："+pan);
		return pan;
	}
	public void setCache(String key,String value,Context context,String prePath){
		SharedPreferences mySharedPreferences;
		mySharedPreferences= context.getSharedPreferences(prePath, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the value is saved.
		editor.commit();
	}

	/**
	 * 字符串指定位置插入一个字符
	 * 约定：GPS显示需要前两位作为整数、后六位作为小数
	 * @param s
	 * @param location
	 * @return
	 */
	public String getGPS(String s,int location){
		StringBuffer stringBuffer=new StringBuffer(s);
		// For example, "31123456" with location 2 gives "31.123456"; a location past the string's
		// length throws StringIndexOutOfBoundsException.
		stringBuffer.insert(location,".");
		return stringBuffer.toString();
	}
}
