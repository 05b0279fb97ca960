package com.newland.sdk.me.module.externalPininput;

/**
 * The working keys kept for one master key index (hex text, as the pad was given them), for
 * the SP pad, which holds one working key at a time and gets it reloaded before each use.
 */
public class KeyRecord {
    private String keyIndex;
    private String pinKey;
    private String pinSm4Key;
    private String trackKey;
    private String trackSm4Key;
    private String macKey;
    private String macSm4Key;
    private String dataEncryptKey;
    private String dataEncryptSm4Key;

    public void setKeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getPinKey() {
        return pinKey;
    }

    public void setPinKey(String pinKey) {
        this.pinKey = pinKey;
    }

    public String getPinSm4Key() {
        return pinSm4Key;
    }

    public void setPinSm4Key(String pinSm4Key) {
        this.pinSm4Key = pinSm4Key;
    }

    public String getTrackKey() {
        return trackKey;
    }

    public void setTrackKey(String trackKey) {
        this.trackKey = trackKey;
    }

    public String getTrackSm4Key() {
        return trackSm4Key;
    }

    public void setTrackSm4Key(String trackSm4Key) {
        this.trackSm4Key = trackSm4Key;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setMacSm4Key(String macSm4Key) {
        this.macSm4Key = macSm4Key;
    }

    public String getDataEncryptKey() {
        return dataEncryptKey;
    }

    public void setDataEncryptKey(String dataEncryptKey) {
        this.dataEncryptKey = dataEncryptKey;
    }

    public String getDataEncryptSm4Key() {
        return dataEncryptSm4Key;
    }

    public void setDataEncryptSm4Key(String dataEncryptSm4Key) {
        this.dataEncryptSm4Key = dataEncryptSm4Key;
    }
}
