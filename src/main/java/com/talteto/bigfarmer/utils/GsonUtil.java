package com.talteto.bigfarmer.utils;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static String GsonString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T GsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> List<T> stringToArray(String json, Class<T[]> cls) {
        return Arrays.asList(gson.fromJson(json, cls));
    }
}
