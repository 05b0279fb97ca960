/* Stand-in for the device SDK's PinpadExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.externalPin;

import com.newland.sdk.module.pin.AccountInputType;

public class PinpadExtParams {
    private final AccountInputType acctInputType;
    private final int inputMinLen;
    private final int inputMaxLen;
    private byte[] pwdRange;
    private boolean keyPress;
    private String firstLineMessage;
    private String secondLineMessage;
    private String thirdLineMessage;
    private String fourthLineMessage;
    private byte[] tipMsg;
    private boolean usePinKey;

    public PinpadExtParams(int inputMinLen, int inputMaxLen) {
        this(AccountInputType.UNUSE_ACCOUNT, inputMinLen, inputMaxLen);
    }

    public PinpadExtParams(AccountInputType acctInputType, int inputMinLen, int inputMaxLen) {
        this.acctInputType = acctInputType;
        this.inputMinLen = inputMinLen;
        this.inputMaxLen = inputMaxLen;
    }

    public AccountInputType getAcctInputType() {
        return acctInputType;
    }

    public int getInputMinLen() {
        return inputMinLen;
    }

    public int getInputMaxLen() {
        return inputMaxLen;
    }

    public byte[] getPwdRange() {
        return pwdRange;
    }

    public void setPwdRange(byte[] pwdRange) {
        this.pwdRange = pwdRange;
    }

    public boolean isKeyPress() {
        return keyPress;
    }

    public void setKeyPress(boolean keyPress) {
        this.keyPress = keyPress;
    }

    public String getFirstLineMessage() {
        return firstLineMessage;
    }

    public void setFirstLineMessage(String firstLineMessage) {
        this.firstLineMessage = firstLineMessage;
    }

    public String getSecondLineMessage() {
        return secondLineMessage;
    }

    public String getThirdLineMessage() {
        return thirdLineMessage;
    }

    public String getFourthLineMessage() {
        return fourthLineMessage;
    }

    public byte[] getTipMsg() {
        return tipMsg;
    }

    public boolean getUsePinKey() {
        return usePinKey;
    }
}
