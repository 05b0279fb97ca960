package com.newland.industryic;

import com.newland.sdk.utils.ISOUtils;

public class BytesUtil {
    public static String bytesToHexString(byte[] bytes) {
        return ISOUtils.hexString(bytes);
    }

    public static byte[] hexStringToBytes(String hex) {
        return ISOUtils.hex2byte(hex);
    }
}
