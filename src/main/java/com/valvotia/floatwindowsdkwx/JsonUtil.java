/*
 * Null-tolerant typed getters over fastjson's JSONObject. Each returns the caller's default when
 * the object is null or the key is absent, and otherwise delegates to the matching fastjson
 * getter. FloatWindowView uses getIntValue so that a missing width, height or cornerRadius keeps
 * its current or built-in value.
 */
package com.valvotia.floatwindowsdkwx;

import com.alibaba.fastjson.JSONObject;

public class JsonUtil {

    /**
     * The default covers only a missing key. A key that is present with a null or unconvertible
     * value goes to fastjson's own conversion. For example, with {"height":50}, asking for width
     * with default -1 returns -1, while asking for height returns 50.
     */
    public static int getIntValue(JSONObject jsonObject, String key, int defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getIntValue(key) : defaultValue;
    }

    public static byte getByteValue(JSONObject jsonObject, String key, byte defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getByteValue(key) : defaultValue;
    }

    public static boolean getBooleanValue(JSONObject jsonObject, String key, boolean defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getBooleanValue(key) : defaultValue;
    }

    public static long getLongValue(JSONObject jsonObject, String key, long defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getLongValue(key) : defaultValue;
    }

    public static float getFloatValue(JSONObject jsonObject, String key, float defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getFloatValue(key) : defaultValue;
    }

    public static double getDoubleValue(JSONObject jsonObject, String key, double defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getDoubleValue(key) : defaultValue;
    }

    public static short getShortValue(JSONObject jsonObject, String key, short defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getShortValue(key) : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getString(key) : defaultValue;
    }

    public static byte[] getBytes(JSONObject jsonObject, String key, byte[] defaultValue) {
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getBytes(key) : defaultValue;
    }
}
