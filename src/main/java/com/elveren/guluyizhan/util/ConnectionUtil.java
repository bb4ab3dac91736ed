/*
 * Wraps the app's HTTP calls to its backend. Login and BindAPI POST a form-encoded string over
 * HttpURLConnection and return the reply's error_code. queryData GETs an address with a device
 * number appended and returns result[0].isonline. GetToken builds a token query on
 * GlobalParameter.Base_URL and returns access_token. Get, Post and downLoad use the client from
 * OkhttpRequests.getClient() and report failures as IOException. The first four methods write
 * their outcome into instance fields (result, error_code, error_msg, data, token), so calls
 * sharing one instance, such as the one RequestUtil hands out, see each other's values.
 */
package com.elveren.guluyizhan.util;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.google.gson.Gson;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.singleton_pattern.OkhttpRequests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtil {
    /**
     * Result array of the latest parsed Login, queryData or BindAPI reply; queryData clears it
     * first, while Login and BindAPI only overwrite it when the reply parses that far.
     */
    private JSONArray result = null;//返回结果
    private String size ;
    private JSONArray rs = null;
    private String okhttpResult;
    private JSONObject jsonObject;
    private Gson gson;
    private String url;
    private OkHttpClient client;
    /**
     * Code from the latest parsed reply. Login and BindAPI reset it to null first, so null after
     * those calls means no code could be read. queryData only overwrites it when a reply parses.
     */
    private String error_code;
    private String error_msg;
    /**
     * Only replaced when a token reply carries error_code "0", so a failed GetToken returns
     * whatever token was stored before.
     */
    private String token = "";
    /**
     * The isonline text from the latest queryData, set to null at the start of every queryData
     * call.
     */
    private String data;
    private String version;
    /**
     * Type used for every Post body; the string must already be form-encoded, e.g. "a=1&b=2",
     * since it is sent as-is.
     */
    public static final MediaType MEDIA_TYPE =
            MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");


    /**
     * Posts login_parameter as the raw body and returns error_code. It is null when the address is
     * bad, the connection fails, the status isn't 200 or the JSON has no error_code. Every
     * exception is caught, so the method never throws.
     */
    public  String  Login(String urlPath, String login_parameter) {
        String result = "";
        HttpURLConnection conn = null;
        error_code = null;//每次都要重置error_code，否则失败时会返回上一次的值
        try {
            URL mURL= new URL(urlPath);
            System.out.println("mURL:" + mURL);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charsert","UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setChunkedStreamingMode(0);//使用默认块大小的分块传输
            System.out.println("----登录判断：parameter:"+login_parameter);
            OutputStream out = conn.getOutputStream();
            // getBytes() uses the platform default charset, so any non-ASCII values should already
            // be percent-encoded by the caller.
            out.write(login_parameter.getBytes());
            out.flush();
            out.close();

            // Only a 200 reply is read; any other status is just logged, and error_code stays
            // null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine = null;
                while ((inputLine = buffer.readLine()) != null) {
                    // Lines are rejoined with '\n', which the JSON parser skips as whitespace.
                    result += inputLine + "\n";
                }
                in.close();
                conn.disconnect();
                if(result!=null){
                    System.out.print("----登录判断：resultData:" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        error_code = jsonObject.getString("error_code");
                        error_msg = jsonObject.getString("error_msg");
                        // Throws JSONException if "result" is missing or not an array, but
                        // error_code and error_msg have already been stored by then.
                        this.result = jsonObject.getJSONArray("result");
                        System.out.println("登录界面的json数据-------------" + this.result);
                        if (error_code.equals("0")) {

                        } else {
                            Log.e("tag", "登录界面的json数据：错误代码：" + error_code + "\n错误信息：" + error_msg);
                            System.out.println("error_code:" + error_code + "  error_msg" + error_msg);
                            result = "错误码:" + error_code + "  错误信息：" + error_msg  ;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println( "----登录判断：" +e.getLocalizedMessage());
                        Log.e("tag", "----登录判断：" + e.getLocalizedMessage() );
                    }
                }else{
                    System.out.println("读取的内容为NULL");
                }
            } else {
                Log.e("tag", "登录界面的json数据：错误代码：获取当前状态接口调用返回码：" + conn.getResponseCode());
                System.out.println("response status is " + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects on every path, including those that threw before the disconnect above.
            if (conn != null)
                conn.disconnect();
        }

        Log.e("tag", "----登录界面：接口调用返回码："+error_code);
        return error_code;
}


    /**
     * Builds the address as Url + deviceNum with no separator added, e.g. a Url ending in "/" and
     * deviceNum "42" give ".../42". It GETs that address and parses the reply into result,
     * error_code and error_msg. It returns result[0].isonline, or null when any step fails.
     */
    public  String  queryData(String Url,String deviceNum) {
        String result = "";
        URL url = null;
        this.result = null;//每次都要重置result，否则失败时会获取上一次的值
        data = null;

            try {
                url = new URL(Url + deviceNum);
                System.out.println("URL:" + url);
                     } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("tag","MalformedURLException");
            }
        if (url != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                // Any status other than 200 is only logged, so data stays null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());
                    BufferedReader buffer = new BufferedReader(in);
                    String inputLine;
                    while ((inputLine = buffer.readLine()) != null) {
                        result += inputLine + "\n";
                    }
                    Log.e("tag", "querydate方法：" + result);
                    in.close();
                    conn.disconnect();
                    if (result != null) {
                        System.out.println("resultData---" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            error_code = jsonObject.getString("error_code");
                            error_msg = jsonObject.getString("error_msg");
                            this.result = jsonObject.getJSONArray("result");
                             // Read last, so data stays null when error_code, error_msg or a
                             // non-empty result array is missing. It is also set when error_code
                             // is not "0".
                             data = jsonObject.getJSONArray("result").getJSONObject(0).getString("isonline");
                            if (error_code.equals("0")) {
                                System.out.println("error_code:" + error_code + "  error_msg:" + error_msg + " result:" + this.result);
                  } else {
                                Log.e("tag", "数据请求的结果，在工具类.error_code:" + error_code + "  error_msg" + error_msg);
                                System.out.println("error_code:" + error_code + "  error_msg" + error_msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("tag", "数据请求的结果，在工具类:resultdata--" + result);
                        }
                    } else {
                        System.out.println("读取的内容为NULL");
                    }
                } else {
                    Log.e("tag", "接口调用返回码：conn.getResponseCode()--" + conn.getResponseCode());
                    conn.disconnect();
                }
            }catch (IOException e) {
                Log.e("tag", "token:IOException:"+e);
            }
        } else {
            Log.e("tag", "----------Url NULL");
        }
        return data;
    }



    /**
     * Requests a token with type, appid, secret and mobile as query parameters, e.g. Base_URL +
     * "token?type=0&appid=...&secret=...&mobile=...". The values are joined unencoded, so any
     * value containing '&', '=' or spaces must be encoded by the caller. It stores the token in
     * the field and returns it.
     */
    public  String  GetToken(String type,String appid,String secret,String mobile) {
        String result = "";
        String urlString=GlobalParameter.Base_URL+"token?type="+type+"&appid="+appid+"&secret="+secret+"&mobile="+mobile;
        URL url = null;
        // 日志中不输出secret
        Log.e("tag", "获取token："+GlobalParameter.Base_URL+"token?type="+type+"&appid="+appid+"&mobile="+mobile);
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("tag","------------------MalformedURLException");
        }
        if (url != null) {
            try {
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                // Only a connect timeout is set, so reads use the connection's default read
                // timeout.
                urlConn.setConnectTimeout(15000);   //15秒

                // HttpURLConnection.getInputStream() throws for statuses of 400 and above, so
                // those replies go to the IOException catch rather than the non-200 branch below.
                InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine;
                while ((inputLine = buffer.readLine()) != null) {
                    result += inputLine + "\n";
                }
                in.close();
                urlConn.disconnect();
                int responseC = urlConn.getResponseCode();
                // A successful status other than 200 skips parsing and keeps the previous token.
                if (responseC == HttpURLConnection.HTTP_OK) {
                    if(result!=null){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Locals that shadow the fields, so GetToken never changes the
                            // error_code or error_msg fields.
                            String error_code = jsonObject.getString("error_code");
                            String error_msg = jsonObject.getString("error_msg");

                            if (error_code.equals("0")) {
                                // Takes the first result entry, e.g.
                                // {"error_code":"0","result":[{"access_token":"abc"}]} stores
                                // "abc"; an empty or missing array throws JSONException and keeps
                                // the old token.
                                token  = jsonObject.getJSONArray("result").getJSONObject(0).getString("access_token");
                                System.out.println("获取token:access_token----");
                            } else {
                                System.out.println("获取token:error_code:" + error_code + "  error_msg" + error_msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            System.out.println(e.getLocalizedMessage());
                            Log.e("tag", "获取token:" + e.getLocalizedMessage() );
                        }
                    }else{
                        System.out.println("读取的内容为NULL");
                        Log.e("tag", "获取token:读取的内容为NULL");
                    }
                }else{
                    Log.e("tag", "获取token:" + responseC+"\n"+GlobalParameter.Base_URL +"\n");

                }
            } catch (IOException e) {
                Log.e("tag", "获取token:"+e);
            }
        } else{
            Log.e("tag", "获取token:Url NULL");
        }
        System.out.println("返回的token");
        return  token;
    }




    /**
     * Runs the same POST flow as Login, with 15 s timeouts, and returns error_code. On a non-200
     * status it throws NetworkErrorException, which its own catch swallows, so the caller still
     * just receives null.
     */
    public  String  BindAPI(String urlPath, String parameter_string) {
        String result = "";
        HttpURLConnection conn = null;
        error_code = null;//每次都要重置error_code，否则失败时会返回上一次的值
        try {
            URL mURL= new URL(urlPath);
            System.out.println("mURL:" + mURL);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charsert","UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setChunkedStreamingMode(0);//使用默认块大小的分块传输

            System.out.println("----短信注册：parameter:" + parameter_string);
            OutputStream out = conn.getOutputStream();
            out.write(parameter_string.getBytes());
            out.flush();
            out.close();

            int responseC2 = conn.getResponseCode();

            // A non-200 status skips parsing entirely, so the null set at entry is what gets
            // returned.
            if(responseC2==HttpURLConnection.HTTP_OK){//接口调用成功时才走下列的json解析
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine = null;
                while ((inputLine = buffer.readLine()) != null) {
                    result += inputLine + "\n";
                }
                in.close();
                conn.disconnect();
                if(result!=null){
                    System.out.print("----短信注册：resultData:" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        error_code = jsonObject.getString("error_code");
                        error_msg = jsonObject.getString("error_msg");
                        // As in Login, a missing "result" array throws after error_code is stored,
                        // so the code is still returned.
                        this.result = jsonObject.getJSONArray("result");
                        System.out.println("短信获取返回的-------------" + this.result);
                        if (error_code.equals("0")) {
                            System.out.println("----短信注册：error_code:" +
                                    error_code + "  error_msg:" + error_msg + " result:" +
                                    this.result );
                            Log.e("tag", "----短信注册：error_code:" +
                                    error_code + "  error_msg:" + error_msg + " result:" +
                                    this.result);
                        } else {
                            System.out.println("----短信注册：error_code:" +
                                    error_code + "  error_msg:" + error_msg + " result:" +
                                    this.result);
                            Log.e("tag", "----短信注册：error_code:" +
                                    error_code + "  error_msg:" + error_msg + " result:" +
                                    this.result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println("----短信注册：" +e.getLocalizedMessage());
                        Log.e("tag", "----短信注册：" + e.getLocalizedMessage() );
                    }
                }else{
                    System.out.println("读取的内容为NULL");
                    Log.e("tag", "----短信注册：读取的内容为NULL" );
                }
            }else{
                System.out.println("----短信注册：接口调用返回码：" + responseC2);
                Log.e("tag", "----短信注册：接口调用返回码：" + responseC2);
                throw new NetworkErrorException("response status is "
                        + responseC2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        Log.e("tag", "----注册界面：接口调用返回码："+error_code);
        return error_code;
    }


    /**
     * Runs a blocking OkHttp GET, so it must be called off the Android main thread. It does not
     * check the status, so an error reply's body is returned like a successful one.
     */
    public String Get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = OkhttpRequests.getClient().newCall(request).execute();
        // string() reads the whole body into memory and closes it, releasing the connection.
        return response.body().string();
    }

    /**
     * Blocking POST of requestBody with MEDIA_TYPE; like Get, it returns the body text for any
     * status and passes I/O failures to the caller as IOException.
     */
    public String Post(String url, String requestBody) throws IOException {

        RequestBody body = RequestBody.create(MEDIA_TYPE,requestBody);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = OkhttpRequests.getClient().newCall(request).execute();
        return response.body().string();
    }

    /**
     * Returns the body stream only for a 2xx reply. The caller owns the stream and must close it
     * to release the connection.
     */
    public InputStream downLoad(String downUrl) throws IOException {
        Request request = new Request.Builder().url(downUrl).build();
        Response response = OkhttpRequests.getClient().newCall(request).execute();
        if(!response.isSuccessful()) {
            // The failed response is closed before throwing, because no stream is handed out for
            // the caller to close.
            response.close();
            throw new IOException("未连接到服务器" + response);
        }
        return response.body().byteStream();
    }

}
