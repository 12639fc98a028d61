/*
 * Wraps one shared Gson instance, so requests and responses are converted to and from JSON the
 * same way everywhere.
 */
package com.zaltefen.cyberscript;

import com.google.gson.Gson;

public class GsonSerializer {
    private static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
