package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.BaseModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends BaseModule implements ExtPinpadModule {

    private PinpadModel model = PinpadModel.SP;
    private static int defaultKeyIndex = 0;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private PinpadTransport transport;
    private int activeIndex = -1;
    private int workingKeyIndex = -1;
    private int cachedKeyIndex = -1;
    private WorkingKeyType workingKeyType = null;
    private Context context;

    /** Pairs a key string with its index. */
    private class KeyRecord {
        private String key;
        private int index;

        public KeyRecord(String key, int index) {
            this.key = key;
            this.index = index;
        }

        public String getKey() {
            return key;
        }

        public int getIndex() {
            return index;
        }
    }

    private byte[] encryptDukpt(int dukptIndex, byte[] input, byte[] cbcInit, boolean isEncrypt) {
        logger.debug("[encryptDukptOverseas] dukptIndex:" + dukptIndex + ";input:" +
            (input == null?null:ISOUtils.hexString(input)) + ";cbcInit\uff1a" +
            (cbcInit == null?null:ISOUtils.hexString(cbcInit)));
        byte[] dukpt = new byte[]{0x37, 0x65};
        byte[] data;
        if (cbcInit != null) {
            data = new byte[5 + input.length + cbcInit.length];
        } else {
            data = new byte[5 + input.length];
        }
        data[0] = (byte) dukptIndex;
        data[1] = 0x04;
        if (isEncrypt) {
            if (cbcInit == null) {
                data[2] = 0x02;
            } else {
                data[2] = 0x01;
            }
        } else {
            if (cbcInit != null) {
                data[2] = 0x03;
            } else {
                data[2] = 0x04;
            }
        }
        byte[] length = InnerUtils.intToBytes(input.length, 2, true);
        System.arraycopy(length, 0, data, 3, length.length);
        System.arraycopy(input, 0, data, 5, input.length);

        if (cbcInit != null) {
            System.arraycopy(cbcInit, 0, data, input.length + 5, cbcInit.length);
        }

        byte[] res = this.transport.sendFrame(dukpt, data, 4000, true);
        if (null == res || res[0] == 0x15) {
            throw new DeviceRTException(-103, "dukpt Encryption data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        }
        transport.clearBuffer();
        logger.debug("[encryptDukptOverseas]dukpt encry/decry rspCode:" +
            (res == null?null:ISOUtils.hexString(res)));
        byte[] statusCode36 = new byte[]{0x37, 0x66};
        byte[] statusCode = new byte[]{res[0], res[1]};
        if (!Arrays.equals(statusCode, statusCode36)) {
            throw new DeviceRTException(-103, "Encrypt data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        } else {
            if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
                byte[] dataLength = new byte[2];
                System.arraycopy(res, 5, dataLength, 0, dataLength.length);
                byte[] result = new byte[InnerUtils.bytesToInt(dataLength, 0, 2, true)];
                System.arraycopy(res, 7, result, 0, InnerUtils.bytesToInt(dataLength, 0, 2, true));
                return result;
            } else {
                logger.error("dukpt Enctyption data error.");
                String errorInfo;

                if ("02".equals(new String(new byte[]{res[3], res[4]}))) {
                    errorInfo = "General error";
                } else if ("03".equals(new String(new byte[]{res[3], res[4]}))) {
                    errorInfo = " Invalid param error";
                } else if ("01".equals(new String(new byte[]{res[3], res[4]}))) {
                    errorInfo = "bad key index";
                } else if ("04".equals(new String(new byte[]{res[3], res[4]}))) {
                    errorInfo = " Data len error";
                } else {
                    errorInfo = "Error";
                }
                logger.error("[encryptDukptOverseas]errorInfo:" + errorInfo);
                throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " +
                    new String(new byte[]{res[3], res[4]}) + "ERROR = " + errorInfo + ",res=" +
                    (res == null?"null":InnerUtils.hexString(res)));
            }


        }


    }

    private byte[] encryptSm4(int dukptIndex, byte[] input, byte[] cbcInit, boolean isEncrypt) {
        byte[] dukpt = new byte[]{0x37, 0x6D};
        byte[] data;
        if (cbcInit != null) {
            data = new byte[4 + input.length + cbcInit.length];
        } else {
            data = new byte[4 + input.length];
        }
        data[0] = (byte) dukptIndex;
        if (isEncrypt) {
            if (cbcInit == null) {
                data[1] = 0x02;
            } else {
                data[1] = 0x01;
            }
        } else {
            if (cbcInit != null) {
                data[1] = 0x03;
            } else {
                data[1] = 0x04;
            }
        }

        byte[] length = InnerUtils.intToBytes(input.length, 2, true);
        System.arraycopy(length, 0, data, 2, length.length);
        System.arraycopy(input, 0, data, 4, input.length);

        if (cbcInit != null) {
            System.arraycopy(cbcInit, 0, data, input.length + 4, cbcInit.length);
        }
        byte[] res = this.transport.sendFrame(dukpt, data, 4000, true);
        if (null == res || res[0] == 0x15) {
            throw new DeviceRTException(-103, "Encryption data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        }
        this.transport.clearBuffer();
        byte[] statusCode37 = new byte[]{0x37, 0x6E};
        byte[] statusCode = new byte[]{res[0], res[1]};
        if (!Arrays.equals(statusCode, statusCode37)) {
            throw new DeviceRTException(-103, "Encrypt data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        }
        if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
            byte[] dataLength = new byte[2];
            System.arraycopy(res, 5, dataLength, 0, dataLength.length);
            byte[] result = new byte[InnerUtils.bytesToInt(dataLength, 0, 2, true)];
            System.arraycopy(res, 7, result, 0, InnerUtils.bytesToInt(dataLength, 0, 2, true));
            return result;
        } else {
            logger.error("[encryptSm4Overseas]Enctyption data error.");
            String error = new String(new byte[]{res[3], res[4]});
            String errorInfo;
            if ("02".equals(error)) {
                errorInfo = "General error";
            } else if ("03".equals(error)) {
                errorInfo = "Invalid param error tag";
            } else if ("01".equals(error)) {
                errorInfo = "bad key index";
            } else if ("04".equals(error)) {
                errorInfo = "bad data length ";
            } else {
                errorInfo = "Error";
            }
            logger.error("[encryptSm4Overseas] errorInfo:" + errorInfo);
            throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + error +
                "ERROR = " + errorInfo + ",res=" + (res == null?"null":InnerUtils.hexString(res)));
        }


    }

    public String getSn() {
        try {
            byte[] res;
            byte[] finalsn;
            String sn = "";
            if (model == PinpadModel.SP) {
                byte[] data = {};
                res = transport.sendFrame(null, data, 2000, true);
                if (res == null) {
                    logger.error("[getSn] Serial port communication failure");
                    return null;
                }

                res = transport.receive(new byte[]{}, 2000);
                byte[] response27 = new byte[]{res[res.length - 1]};
                byte[] contains02 = new byte[]{0x02};

                if (Arrays.equals(response27, contains02)) {
                    res = transport.receive(new byte[]{}, 2000);

                    byte length = res[res.length-1];
                    byte[] start = PinpadTransport.toWireBytes(length);
                    byte[] getSn = {(byte) 0xC0, 0x02, 0x00, 0x0A, start[0], start[1]};
                    res = transport.receive(getSn, 2000);

                    byte[] tmp = new byte[length];
                    System.arraycopy(res, res.length - length, tmp, 0, length);
                    finalsn = transport.decodeResponse(tmp, length);
                    logger.debug("[getSn]finalSn:" + (finalsn == null?null:InnerUtils.hexString(finalsn)));
                    return finalsn != null?new String(finalsn,""):sn;
                } else {
                    logger.error("[getSn]The format is wrong. Not end with 02");
                }
            } else if (model == PinpadModel.SP_OVERSEAS) {
                byte[] data = {0x36, 0x34};
                res = transport.sendFrame(data, null, 2000, true);
                if (res == null || res[0] == 0x15) {
                    logger.error("[getSn] Serial port communication failure.res=" +
                        (res == null?"null":InnerUtils.hexString(res)));
                    return null;
                }
                transport.clearBuffer();
                byte[] response36 = new byte[]{res[0], res[1]};
                byte[] contains36 = new byte[]{};
                if (Arrays.equals(response36, contains36)) {

                    byte[] tem = new byte[16];
                    System.arraycopy(res, 3, tem, 0, tem.length);
                    sn = new String(tem, "").trim();
                    logger.debug("" + sn);
                    return sn;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void startPinInput(int keyType, int minPinLen, int maxPinLen, int keyIndex,
                              String pan, int timeOut, PinInputListener listener) {

        byte[] working;
        byte[] start;
        byte[] res;
        byte[] DATAS;
        String temPan;
        String keyValue;

        if (keyType == 49) {
            keyValue = readWorkingKey(keyIndex, "PIN");
        } else {
            keyValue = readWorkingKey(keyIndex, "PIN_SM4");
        }
        if (keyValue == null || keyValue.length() == 0) {
            listener.onError(-1, "Don`t exist pin key");
            return;
        }

        working = InnerUtils.hex2byte(keyValue);
        if (!loadWorkingKey2(keyType, keyIndex, defaultKeyIndex, working, WorkingKeyType.PIN)) {
            listener.onError(-1, "Don`t exist pin key");
            return;
        }
        activeIndex = -1;
        workingKeyIndex = -1;
        cachedKeyIndex = -1;
        workingKeyType = null;
        boolean activeWork = activeWorkingKey(keyType, keyIndex, defaultKeyIndex);
        boolean setLen = setPinLength(minPinLen, maxPinLen);
        if (!activeWork) {
            listener.onError(-1, "Activation pin key failure.");
            return;
        }

        if (!setLen) {
            listener.onError(-1, "Set pin length failure.");
            return;
        }
        if (keyIndex >= 0 && keyIndex <= 167) {
            if (pan == null || "".equals(pan)) {
                logger.debug("[startExternalPinInput]Don't have pan.");
                temPan = "0000000000000000";
            } else {
                temPan = pan;
            }
            logger.debug("[startExternalPinInput]All pan\uff1a" + temPan);
            temPan = temPan.substring(temPan.length() - 13, temPan.length() - 1);
            logger.debug("[startExternalPinInput]The part of pan\uff1a" + temPan);

            DATAS = new byte[17];
            DATAS[0] = 0x1B;
            DATAS[1] = 0x58;
            DATAS[2] = 0x30;
            System.arraycopy(temPan.getBytes(), 0, DATAS, 3, 12);
            DATAS[15] = 0x0D;
            DATAS[16] = 0x0A;

            res = transport.sendFrame(null, DATAS, timeOut * 1000 + 1000, true);
            if (res == null) {
                listener.onError(-1, "Serial port communication failure.");
                return;
            }
            start = PinpadTransport.toWireBytes(timeOut);
            try {
                res = transport.receive(new byte[]{(byte) 0xC0, 0x02, start[0], start[1], 0x00, 0x01},
                    timeOut * 1000 + 1000);
                logger.debug("[startExternalPinInput]Get pin\uff0cresponse:" +
                    (res == null?"null":InnerUtils.hexString(res)));
                if (res != null && !Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x55})) {

                    if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x56})) {
                        logger.debug("[startExternalPinInput]Press confirmation key");
                        listener.onFinish(0x00000000, new byte[]{}, null);
                    } else if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x02})) {
                        res = transport.receive(new byte[]{(byte) 0xC0, 0x02, start[0], start[1],
                            0x00, 0x01}, 2000);

                        byte length = res[res.length-1];
                        logger.debug("[startExternalPinInput]Password length" + length);

                        byte[] lengthBytes = PinpadTransport.toWireBytes(length);
                        res = transport.receive(new byte[]{(byte) 0xC0, 0x02, start[0],
                            start[1], lengthBytes[0], lengthBytes[1]}, 2000);
                        logger.debug("[startExternalPinInput]Get pin\uff0cresponse:" +
                            (res == null?"null":InnerUtils.hexString(res)));
                        byte[] tmp = new byte[length];
                        System.arraycopy(res, res.length - length, tmp, 0, length);
                        listener.onFinish(length / 2, transport.decodeResponse(tmp, length), null);
                        logger.debug("[startExternalPinInput]Pin\uff1a" +
                            (transport.decodeResponse(tmp, length) == null?null:
                                InnerUtils.hexString(transport.decodeResponse(tmp, length))));
                    } else if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x00})) {
                        logger.debug("[startExternalPinInput]Invoke cancel interface");
                        listener.onCancel();
                    } else {
                        listener.onError(-1, "The format is wrong.");
                    }
                } else {
                    logger.debug("[startExternalPinInput]Press cancel key");
                    listener.onCancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.getCause();
                if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                    reset();
                    listener.onTimeout();
                } else {
                    reset();
                    listener.onError(-1, e.getMessage());
                }
            }
        } else {
            listener.onError(-1, "master key is beyond the scope of 0-167.");
        }
    }

    public boolean clearMainKey(int index) {
        byte[] res;
        byte[] data;
        if (index >= 0) {
            data = new byte[6];
            data[0] = 0x1B;
            data[1] = 0x52;
            byte[] indexTmp = transport.asciiEncode(new byte[]{(byte) index}, 1);
            System.arraycopy(indexTmp, 0, data, 2, 2);
            data[4] = 0x0D;
            data[5] = 0x0A;
        } else {
            data = new byte[]{};
        }

        res = transport.sendFrame(null, data, 2000, true);
        if (res == null) {
            logger.error("[clearMainKey]Serial port communication failure");
            return false;
        }
        res = transport.receive(new byte[]{}, 2000);
        byte[] response27 = new byte[]{res[res.length - 1]};
        byte[] contains27 = new byte[]{(byte) 0xAA};
        if (Arrays.equals(response27, contains27)) {
            return true;
        } else {
            logger.debug("[clearMainKey]clearMainKey failure\uff0cresponse:" +
                (res == null?"null":InnerUtils.hexString(res)));
            return false;
        }
    }


    public boolean setPinLength(int minPinLen, int maxPinLen) {
        byte[] res;
        byte[] start;
        byte[] data;
        byte[] DATAS;
        logger.debug("[setPinLen] minPinLen:" + minPinLen + "; maxPinLen:" + maxPinLen);
        if ((minPinLen < 0) || (minPinLen > 30)) {
            logger.error("[setPinLen] Parameters failure\uff0cthe length of pin between 0x00 to 0x1E");
            return false;
        }
        if ((maxPinLen < 0) || (maxPinLen > 30)) {
            logger.error("[setPinLen] Parameters failure\uff0cthe length of pin between 0x00 to 0x1E");
            return false;
        }

        byte maxByte = (byte) maxPinLen;
        start = new byte[]{0x1B, 0x4C};
        data = new byte[]{};
        DATAS = new byte[start.length + 1 + 2];
        System.arraycopy(start, 0, DATAS, 0, start.length);
        DATAS[start.length] = maxByte;
        System.arraycopy(data, 0, DATAS, start.length + 1, 2);

        res = transport.sendFrame(null, DATAS, 2000, true);
        if (res == null) {
            logger.error("[setPinLen]Serial port communication failure");
            return false;
        }
        res = transport.receive(new byte[]{}, 2000);
        byte[] response27 = new byte[]{res[res.length - 1]};
        byte[] contains27 = new byte[]{(byte) 0xAA};
        if (Arrays.equals(response27, contains27)) {
            byte minByte = (byte) minPinLen;
            start = new byte[]{0x1B, 0x4E};
            data = new byte[]{};
            DATAS = new byte[start.length + 1 + 2];
            System.arraycopy(start, 0, DATAS, 0, start.length);
            DATAS[start.length] = minByte;
            System.arraycopy(data, 0, DATAS, start.length + 1, 2);
            res = transport.sendFrame(null, DATAS, 2000, true);
            if (res == null) {
                logger.error("[setPinLen]Serial port communication failure");
                return false;
            }
            res = transport.receive(new byte[]{}, 2000);
            response27 = new byte[]{res[res.length - 1]};
            contains27 = new byte[]{(byte) 0xAA};
            if (Arrays.equals(response27, contains27)) {
                return true;
            } else {
                logger.error("[setPinLen]Set pin min length failure\uff0cresult" +
                    (res == null?"null":InnerUtils.hexString(res)));
                return false;
            }
        } else {
            logger.error("[setPinLen]Set pin max length failure\uff0cresult" +
                (res == null?"null":InnerUtils.hexString(res)));
            return false;
        }
    }


    public boolean activeWorkingKey(int type, int index, int masterId) {

        byte[] res;
        byte[] data;
        logger.debug("[activeWorkingKey]:" + activeIndex + "" + workingKeyIndex + "" + cachedKeyIndex + ":" + workingKeyType);
        data = new byte[7];
        data[0] = 0x1B;
        data[1] = 0x41;
        data[2] = (byte) index;
        data[3] = (byte) masterId;
        data[4] = (byte) type;
        System.arraycopy(new byte[]{}, 0, data, 5, 2);

        res = transport.sendFrame(null, data, 2000, true);
        if (res == null) {
            logger.error("[activeWorkingKey] Serial port communication failure");
            return false;
        }
        res = transport.receive(new byte[]{}, 2000);
        byte[] response27 = new byte[]{res[res.length - 1]};
        byte[] contains27 = new byte[]{(byte) 0xAA};
        if (Arrays.equals(response27, contains27)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean loadWorkingKey2(int keyId, int index, int index3, byte[] workKey, WorkingKeyType type) {
        byte[] res;
        byte[] data;
        byte[] hexKey;
        logger.debug("[loadWorkingKey] loadWorkingKey:" + activeIndex + "" + index + "" + index3 + ":" + workingKeyType);
        if ((keyId != activeIndex) || (index != workingKeyIndex) || (index3 != cachedKeyIndex) || (!type.equals(workingKeyType))) {
            if (type != WorkingKeyType.MAC) {
                activeIndex = keyId;
                workingKeyIndex = index;
                cachedKeyIndex = index3;
                workingKeyType = type;
            }
        } else {
            logger.debug("[loadWorkingKey]The workingkey has been loaded.");
            return true;
        }
        if ((workKey.length != 0x08) && (workKey.length != 0x10)) {
            logger.error("[loadWorkingKey] Parameter error,the length of key isn`t 8 or 16..");
            return false;
        }

        activeWorkingKey(keyId, index, index3);
        data = new byte[0x05 + workKey.length * 2 + 2];
        data[0] = 0x1B;
        data[1] = 0x53;
        data[2] = (byte) index;
        data[3] = (byte) index3;
        data[4] = (byte) (workKey.length * 2);
        hexKey = transport.asciiEncode(workKey, workKey.length);
        System.arraycopy(hexKey, 0, data, 0x05, hexKey.length);
        data[0x05 + hexKey.length] = 0x0D;
        data[0x05 + hexKey.length + 1] = 0x0A;

        res = transport.sendFrame(null, data, 2000, true);
        if (res == null) {
            logger.error("[loadWorkingKey] Serial port communication failure");
            return false;
        }

        res = transport.receive(new byte[]{}, 2000);
        byte[] response27 = new byte[]{res[res.length - 1]};
        byte[] contains27 = new byte[]{(byte) 0xAA};
        if (Arrays.equals(response27, contains27)) {
            logger.debug("[loadWorkingKey]Load workingkey success.");
            return true;
        } else {
            return false;
        }
    }

    public boolean loadMasterKey2(byte[] key, int index) {
        if (!clearMainKey(index)) {
            return false;
        }
        byte[] res;
        byte[] data;
        byte[] hexKey;
        data = new byte[0x23 + key.length * 2 + 2];
        data[0] = 0x1B;
        data[1] = 0x4D;
        data[2] = (byte) index;
        byte[] padding = transport.asciiEncode(new byte[]{0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38,
            0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38}, 16);
        System.arraycopy(padding, 0, data, 0x03, padding.length);
        hexKey = transport.asciiEncode(key, key.length);
        System.arraycopy(hexKey, 0, data, padding.length + 0x03, hexKey.length);
        System.arraycopy(new byte[]{}, 0, data, padding.length + 0x03 + hexKey.length, 2);

        res = transport.sendFrame(null, data, 2000, true);
        if (res == null) {
            logger.error("[loadMasterKey()]Serial port communication failure");
            return false;
        }
        res = transport.receive(new byte[]{}, 2000);
        byte[] response27 = new byte[]{res[res.length - 1]};
        byte[] contains27 = new byte[]{(byte) 0xAA};
        if (Arrays.equals(response27, contains27)) {
            return true;
        } else {
            return false;
        }
    }
}
