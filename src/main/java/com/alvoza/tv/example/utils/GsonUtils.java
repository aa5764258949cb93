/*
 * Shares one Gson instance to turn objects into JSON text and back into a given type.
 */
package com.alvoza.tv.example.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    private static final Gson gson = new Gson();

    public static String encodeJSON(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T decodeJSON(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
