package com.elveren.guluyizhan.util;

/**
 * 序列化工具；序列化与反序列化本身由 Utils.serialize / Utils.deserialize 完成
 */
public class SerializeTool {
}
