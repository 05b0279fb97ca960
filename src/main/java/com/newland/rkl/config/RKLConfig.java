/*
 * Holds the key-download settings as a plain mutable bean that RKLConfigUtils fills by handing a
 * JSON file to Gson. Gson matches JSON keys to these upper-case field names exactly, including the
 * PROTOCAL spelling. A key missing from the JSON leaves a String field null and an int field zero.
 * No setter or getter validates or converts anything; values come back exactly as loaded or set.
 */
package com.newland.rkl.config;

/**
 * @desc 密钥下载默认配置
 */
public class RKLConfig {

    /**
     * 密钥注入协议版本
     */
    private String VERSION;

    /**
     * 平台类型(厂商标识)
     */
    private String PRODUCTION_TYPE;

    /**
     * 接入地址
     */
    private String URL;

    /**
     * 端口
     */
    private int PORT;
    /**
     * 协议类型:@see {@link ProtocolType}
     */
    private String PROTOCAL_TYPE;

    /**
     * Json数据编码格式
     */
    private String ENCODE_FORMAT;

    /**
     * 密钥标识号:加密工作密钥对应的密钥标识号
     */
    private int KDH_ENC_ID;

    /**
     * 密钥标识号:认证工作密钥对应的密钥标识号
     */
    private int KDH_AUTH_ID;

    /**
     * 密钥标识号:临时密钥对应的密钥标识号
     */
    private int SESSION_KEY_ID;

    /**
     * 密钥标识号:密钥请求设备对应的密钥标识号
     */
    private int KRD_AUTH_ID;

    /**
     * 位置信息类型:当前采用GPS还是基站类型,支持的类型:@see {@link LocationType}
     */
    private String LOCATION_TYPE;

    /**
     * 一次批量下载的密钥数量
     */
    private int MAX_KEYNUM_PERTIME;

    /**
     * Returned as parsed, so this is null if the JSON had no ENCODE_FORMAT key.
     */
    public String getENCODE_FORMAT() {
        return ENCODE_FORMAT;
    }

    public int getKDH_AUTH_ID() {
        return KDH_AUTH_ID;
    }

    public int getKDH_ENC_ID() {
        return KDH_ENC_ID;
    }

    public int getKRD_AUTH_ID() {
        return KRD_AUTH_ID;
    }

    public String getLOCATION_TYPE() {
        return LOCATION_TYPE;
    }

    /**
     * Zero when the JSON omits the key, because Gson leaves int fields at their default.
     */
    public int getMAX_KEYNUM_PERTIME() {
        return MAX_KEYNUM_PERTIME;
    }

    /**
     * Zero when the JSON omits PORT; no range check is made here.
     */
    public int getPORT() {
        return PORT;
    }

    public String getPRODUCTION_TYPE() {
        return PRODUCTION_TYPE;
    }

    /**
     * Meant to carry a ProtocolType code such as "NLRKIV2", but it is kept as a free string and
     * never matched against the enum.
     */
    public String getPROTOCAL_TYPE() {
        return PROTOCAL_TYPE;
    }

    public int getSESSION_KEY_ID() {
        return SESSION_KEY_ID;
    }

    public String getURL() {
        return URL;
    }

    public String getVERSION() {
        return VERSION;
    }

    public void setENCODE_FORMAT(String ENCODE_FORMAT) {
        this.ENCODE_FORMAT = ENCODE_FORMAT;
    }

    public void setKDH_AUTH_ID(int KDH_AUTH_ID) {
        this.KDH_AUTH_ID = KDH_AUTH_ID;
    }

    public void setKDH_ENC_ID(int KDH_ENC_ID) {
        this.KDH_ENC_ID = KDH_ENC_ID;
    }

    public void setKRD_AUTH_ID(int KRD_AUTH_ID) {
        this.KRD_AUTH_ID = KRD_AUTH_ID;
    }

    public void setLOCATION_TYPE(String LOCATION_TYPE) {
        this.LOCATION_TYPE = LOCATION_TYPE;
    }

    public void setMAX_KEYNUM_PERTIME(int MAX_KEYNUM_PERTIME) {
        this.MAX_KEYNUM_PERTIME = MAX_KEYNUM_PERTIME;
    }

    public void setPORT(int PORT) {
        this.PORT = PORT;
    }

    public void setPRODUCTION_TYPE(String PRODUCTION_TYPE) {
        this.PRODUCTION_TYPE = PRODUCTION_TYPE;
    }

    /**
     * Stores the given string as is, including null or a value outside ProtocolType.
     */
    public void setPROTOCAL_TYPE(String PROTOCAL_TYPE) {
        this.PROTOCAL_TYPE = PROTOCAL_TYPE;
    }

    public void setSESSION_KEY_ID(int SESSION_KEY_ID) {
        this.SESSION_KEY_ID = SESSION_KEY_ID;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }
}
