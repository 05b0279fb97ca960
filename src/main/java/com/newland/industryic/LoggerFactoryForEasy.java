/*
 * Wraps android.util.Log behind one shared instance that forwards messages at error, warn, info
 * and debug levels under a single tag. Each method checks isDebugEnabled first, and because that
 * method returns true, every call reaches Log.
 */
package com.newland.industryic;

import android.util.Log;

public class LoggerFactoryForEasy {
    private String TAG;
    private static Object syncObj = new Object();
    /**
     * Volatile, so a caller reading it outside the lock sees a fully constructed instance.
     */
    private volatile static LoggerFactoryForEasy logger = null;

    /**
     * Only the first call creates the object; later calls return that same instance with the first
     * tag, and their own tag argument is not used.
     */
    public static LoggerFactoryForEasy getInstance(String tag) {
        if(logger == null) {
            synchronized (syncObj) {
                if(logger == null) {
                    logger = new LoggerFactoryForEasy(tag);
                }
            }
        }
        return logger;
    }

    private LoggerFactoryForEasy(String tag) {
        this.TAG = tag;
    }

    public void error(String msg,Throwable e) {
        if(isDebugEnabled()) {
            Log.e(TAG, msg,e);
        }
    }

    public void warn(String msg,Throwable e) {
        if(isDebugEnabled()) {
            Log.w(TAG, msg,e);
        }
    }

    public void error(String msg) {
        if(isDebugEnabled()) {
            Log.e(TAG, msg);
        }
    }

    public void warn(String msg) {
        if(isDebugEnabled()) {
            Log.w(TAG, msg);
        }
    }

    public void info(String msg) {
        if(isDebugEnabled()) {
            Log.i(TAG, msg);
        }

    }

    public void info(String msg,Throwable e) {
        if(isDebugEnabled()) {
            Log.i(TAG, msg,e);
        }
    }

    public void debug(String msg) {
        if(isDebugEnabled()) {
            Log.d(TAG, msg);
        }
    }

    public void debug(String msg,Throwable e) {
        if(isDebugEnabled()) {
            Log.d(TAG, msg,e);
        }
    }

    /**
     * Gates every logging method; returning true lets all messages through.
     */
    public boolean isDebugEnabled() {
        return true;
    }
}
