/*
 * Turns an error code and message into the JSON text of a ServerError via GsonUtils.
 */
package com.newland.rkl.exception;

import com.newland.rkl.utils.GsonUtils;

public class ServerErrorJson extends RKLException {

    public static String toJson(int code, String message) {
        ServerError serverError = new ServerError(code, message);
        return GsonUtils.toString(serverError);
    }
}
