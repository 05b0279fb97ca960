package com.newland.rkl.utils;

import com.google.gson.Gson;

public class GsonUtils {
    public static String toString(Object object) {
        return new Gson().toJson(object);
    }
}
