package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.support.annotation.NonNull;
import com.newland.sdk.me.utils.PropertiesUtils;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.TusnData;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ModuleType;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.BaseModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

/**
 * pin外接协议的接口实现类
 */
public class ExternalPinInput extends BaseModule implements ExtPinpadModule {

    private static final int DEFAULT_INDEX = 1;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");

    private PinpadModel model = PinpadModel.SP;

    private int activeIndex = -1;

    private int workingKeyIndex = -1;

    private int cachedKeyIndex = -1;

    private WorkingKeyType workingKeyType = null;

    private PinpadTransport transport;

    private PinpadInitExtParams initParams;
    private Context context;


    @Override
    public String getInfo(String key) {
        logger.debug("[getInfo] key:" + key);
        String k = key.toUpperCase();
        if ("VERSION".equals(k)) {
            return transport.readVersion();
        }

        if ("".equals(k)) {
            return this.getSn();
        }

        if ("BAUDRATE".equals(k)) {
            try {
                String extParam = PropertiesUtils.getInstance("", "/data/share/SDK_EXT_PINPAD/COMMParam.properties").
                        getValue("EXT_PARAM");
                if (extParam != null) {
                    String[] params = extParam.split("\\|");
                    return String.valueOf(Baudrate.valueOf(params[0]).toValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        if ("PORTTYPE".equals(k)) {
            String extParam = PropertiesUtils.getInstance("", "/data/share/SDK_EXT_PINPAD/COMMParam.properties").
                    getValue("EXT_PARAM");
            if (extParam != null) {
                String[] params = extParam.split("\\|");
                return params[1];
            }
        }

        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    /**
     * 设备编号加密
     */
    @Override
    public TusnData getTusnData(String random) {
        try {
            logger.debug("[getTusnData] random: " + random);
            String version = getVersion();
            logger.debug("version: " + version);
            if (version == null || (!version.startsWith("") && !version.startsWith("")
                    && !version.startsWith("") && !version.startsWith(""))) {
                return null;
            }

            final int timeout = 2000;
            byte[] req = new byte[]{'6', '6'};
            byte[] res = this.transport.transmit(req, null, timeout, true);
            logger.debug("[getTusnData] respCode: " + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == 0x15) {
                throw new DeviceRTException(-103, "getTusnData failure, res=" +
                        (res == null ? "null" : InnerUtils.hexString(res)));
            }
            transport.sendAck();

            if (!Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{'6', '7'})) {
                logger.error("[getTusnData] message type error-------");
            } else if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
                byte[] vtusn = new byte[res[5]];
                System.arraycopy(res, 6, vtusn, 0, res[5]);
                String tusn = new String(vtusn);
                logger.debug("[getTusnData] tusn:" + tusn);
                byte[] temp = new byte[32];
                byte[] tusnBytes = null;
                if (random != null) {
                    tusnBytes = (tusn + random).getBytes("");
                } else {
                    tusnBytes = tusn.getBytes("");
                }
                System.arraycopy(tusnBytes, 0, temp, 0, tusnBytes.length);

                byte[] hexTEMP = new byte[16];
                for (int i = 0; i < 16; i++) {
                    hexTEMP[i] = (byte) (temp[i] ^ temp[i + 16]);
                }
                byte[] die = ISOUtils.hexString(hexTEMP).getBytes();
                byte[] keyBytes = new byte[16];
                System.arraycopy(die, 0, keyBytes, 0, keyBytes.length);
                byte[] s = null;
                try {
                    s = encryptSm4(255, keyBytes, null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new TusnData("02", tusn, null);
                }
                Arrays.fill(hexTEMP, (byte) 0);
                for (int i = 0; i < 16; i++) {
                    hexTEMP[i] = (byte) (s[i] ^ die[i + 16]);
                }
                Arrays.fill(s, (byte) 0);
                String encryptData = ISOUtils.hexString(encryptSm4(255, hexTEMP, null, true)).substring(0,
                        8);
                logger.debug("[getTusnData] encryptData: " + encryptData);
                return new TusnData("02", tusn, encryptData);
            } else {
                logger.error("[getTusnData] error code:" + InnerUtils.hexString(new byte[]{res[3], res[4]}));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean init(PinpadInitExtParams initParams) {

        logger.debug("[init] params:" + (initParams != null ? initParams.toString() : "null"));

        this.activeIndex = -1;
        this.workingKeyIndex = -1;
        this.cachedKeyIndex = -1;
        this.workingKeyType = null;
        this.initParams = initParams;

        boolean state = this.transport.init(initParams, false);

        this.model = this.transport.getPinpadModel();

        return state;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public boolean ksnIncrease(int dukptKeyIndex) {
        logger.debug("[ksnIncrease] dukptKeyIndex:" + dukptKeyIndex);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] req = new byte[]{'7', 'g'};
            byte[] data = new byte[]{(byte) dukptKeyIndex};
            byte[] res = this.transport.transmit(req, data, 2000, true);
            logger.debug("[ksnIncrease] rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == 0x15) {
                throw new DeviceRTException(-103, "ksnIncrease failure,res=" +
                        (res == null ? "null" : InnerUtils.hexString(res)));
            }
            transport.sendAck();
            if (!Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{'7', 'h'})) {
                logger.error("[ksnIncrease] message type error-------");
            } else if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
                return true;
            } else {
                logger.error("[ksnIncrease] error code:" + InnerUtils.hexString(new byte[]{res[3], res[4]}));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean loadIPEK(LoadKeyMode loadKeyMode, int ipekIndex, @NonNull byte[] ksn, @NonNull byte[] data,
                            LoadDuktpExtParams params) {
        logger.debug("[loadIPEK] loadKeyMode:" + loadKeyMode + ";ipekIndex:" + ipekIndex + "" + (ksn == null ?
                null : ISOUtils.hexString(ksn)) + ";encryptedIPEK:" + (data == null ? null : ISOUtils.hexString(data)));
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] req = new byte[]{'7', 'c'};
            byte[] reqData = new byte[5 + data.length + ksn.length];
            if (loadKeyMode == LoadKeyMode.PLAIN) {
                reqData[0] = 0x00;
            } else {
                reqData[0] = (byte) params.getKekIndex();
            }
            reqData[1] = (byte) ipekIndex;
            reqData[2] = DEFAULT_INDEX;
            System.arraycopy(InnerUtils.intToBytes(data.length, 2, true), 0, reqData, 3, 2);
            System.arraycopy(data, 0, reqData, 5, data.length);
            System.arraycopy(ksn, 0, reqData, 5 + data.length, ksn.length);
            logger.debug("[loadIPEK]," + "reqData:" + InnerUtils.hexString(reqData));
            byte[] res = this.transport.transmit(req, reqData, 2000, true);
            logger.debug("[loadIPEK] rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == 0x15) {
                throw new DeviceRTException(-103, "loadIPEK failure,res=" + (res ==
                        null ? "null" : InnerUtils.hexString(res)));
            }
            transport.sendAck();
            if (!Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{'7', 'd'})) {
                logger.error("[loadIPEK] message type error-------");
            } else if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
                return true;
            } else {
                logger.error("[loadIPEK]error code:" + InnerUtils.hexString(new byte[]{res[3], res[4]}));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean loadMasterKey(LoadKeyMode mkMode, AlgorithmMode algorithmMode, int masterIndex, byte[] inputData,
                                 byte[] checkValue, LoadMKExtParams loadMKExtParams) {
        logger.debug("[loadMasterKey] pinpadModel:" + model + ";mkMode:" + mkMode + "; algorithmMode:"
                + algorithmMode + ";loadMKExtParams:" + loadMKExtParams);
        logger.debug("[loadMasterKey] masterIndex:" + masterIndex + ";inputData:" + (inputData == null ?
                null : ISOUtils.hexString(inputData)) + "; checkValue:" + (checkValue == null ? null :
                ISOUtils.hexString(checkValue)));
        if (model == PinpadModel.SP) {
            if (masterIndex < 0 || masterIndex > 167) {
                logger.error("[loadMasterKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            if (inputData == null) {
                logger.error("[loadMasterKey] Parameter error, master key is null.");
                return false;
            }
            this.activeIndex = -1;
            this.workingKeyIndex = -1;
            this.cachedKeyIndex = -1;
            this.workingKeyType = null;
            switch (mkMode) {
                case CUSTOM_ENCRYPT:
                    int kekIndex = loadMKExtParams == null ? DEFAULT_INDEX : loadMKExtParams.getKekIndex();
                    algorithmMode = algorithmMode == null ? AlgorithmMode.DES : algorithmMode;
                    if (!loadMasterKeyByMk(algorithmMode, inputData, masterIndex, kekIndex)) {
                        logger.error("[loadMasterKey]load CUSTOM_ENCRYPT master key failure.");
                        return false;
                    }
                    return true;
                case PLAIN:
                    if (!loadPlainMasterKey(inputData, masterIndex)) {
                        logger.error("[loadMasterKey] load PLAIN master key failure.");
                        return false;
                    }
                    return true;
                default:
                    throw new UnsupportedOperationException("Don`t support the loadkey mode");
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            switch (mkMode) {
                case CUSTOM_ENCRYPT:
                    byte[] send = new byte[]{'5', '0'};
                    byte[] sendData = new byte[6 + inputData.length];
                    if (checkValue != null && checkValue.length >= 3) {
                        sendData = new byte[6 + inputData.length + 3];
                    }
                    int kekIndex1 = loadMKExtParams == null ? DEFAULT_INDEX : loadMKExtParams.getKekIndex();
                    sendData[0] = (byte) kekIndex1;
                    switch (algorithmMode) {
                        case DES:
                            sendData[1] = 0x02;
                            break;
                        case AES:
                            sendData[1] = 0x01;
                            break;
                        case SM4:
                            sendData[1] = 0x03;
                            break;
                        default:
                            sendData[1] = 0x02;
                            break;
                    }
                    sendData[2] = 0x03;
                    sendData[3] = (byte) masterIndex;
                    byte[] len = InnerUtils.intToBytes(inputData.length, 2, true);
                    System.arraycopy(len, 0, sendData, 4, len.length);
                    System.arraycopy(inputData, 0, sendData, 6, inputData.length);
                    if (checkValue != null && checkValue.length >= 3) {
                        System.arraycopy(checkValue, 0, sendData, inputData.length + 6, 3);
                    }
                    byte[] recv = this.transport.transmit(send, sendData, 2000, true);
                    if (recv == null || recv[0] == 0x15) {
                        logger.error("[loadMasterKey]load encry master key failed,res="
                                + (recv == null ? "null" : InnerUtils.hexString(recv)));
                        return false;
                    }
                    transport.sendAck();
                    if (!Arrays.equals(new byte[]{recv[0], recv[1]}, new byte[]{})) {
                        logger.error("[loadMasterKey]load master key failure,res=" +
                                (recv == null ? "null" : InnerUtils.hexString(recv)));
                    } else if (Arrays.equals(new byte[]{recv[3], recv[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("[loadMasterKey]load master key success");
                        return true;
                    } else {
                        byte[] errorCode = new byte[]{recv[3], recv[4]};
                        String temp = new String(errorCode);
                        String ERR = "Error";
                        if ("02".equals(temp)) {
                            ERR = "General error";
                        } else if ("42".equals(temp)) {
                            ERR = "bad key tag";
                        } else if ("43".equals(temp)) {
                            ERR = "bad key index";
                        } else if ("45".equals(temp)) {
                            ERR = "bad data length ";
                        } else if ("46".equals(temp)) {
                            ERR = "Invalid block";
                        }
                        logger.error("[loadMasterKey]load master key failure: AnswerCode = " + temp + "ERROR = " + ERR
                                + ",res=" + (recv == null ? "null" : InnerUtils.hexString(recv)));
                    }
                    return false;
                case PLAIN:
                    send = new byte[]{'5', '0'};
                    sendData = new byte[6 + inputData.length];
                    if (checkValue != null && checkValue.length >= 3) {
                        sendData = new byte[6 + inputData.length + 3];
                    }
                    sendData[0] = 0x00;
                    if (algorithmMode == null) {
                        sendData[1] = 0x02;
                    } else {
                        switch (algorithmMode) {
                            case DES:
                                sendData[1] = 0x02;
                                break;
                            case AES:
                                sendData[1] = 0x01;
                                break;
                            case SM4:
                                sendData[1] = 0x03;
                                break;
                            default:
                                sendData[1] = 0x02;
                                break;
                        }
                    }
                    sendData[2] = 0x03;
                    sendData[3] = (byte) masterIndex;
                    len = InnerUtils.intToBytes(inputData.length, 2, true);
                    System.arraycopy(len, 0, sendData, 4, len.length);
                    System.arraycopy(inputData, 0, sendData, 6, inputData.length);
                    if (checkValue != null && checkValue.length >= 3) {
                        System.arraycopy(checkValue, 0, sendData, inputData.length + 6, 3);
                    }
                    recv = this.transport.transmit(send, sendData, 2000, true);
                    if (recv == null || recv[0] == 0x15) {
                        logger.error("[loadMasterKey]load master key failed,res=" + (recv == null ? "null"
                                : InnerUtils.hexString(recv)));
                        return false;
                    }
                    transport.sendAck();
                    if (!Arrays.equals(new byte[]{recv[0], recv[1]}, new byte[]{})) {
                        logger.error("[loadMasterKey]load master key failure,res=" + (recv == null ? "null"
                                : InnerUtils.hexString(recv)));
                    } else if (Arrays.equals(new byte[]{recv[3], recv[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("[loadMasterKey] load master key success");
                        return true;
                    } else {
                        byte[] errorCode = new byte[]{recv[3], recv[4]};
                        String temp = new String(errorCode);
                        String ERR = "Error";
                        if ("02".equals(temp)) {
                            ERR = "General error";
                        } else if ("42".equals(temp)) {
                            ERR = "bad key tag";
                        } else if ("43".equals(temp)) {
                            ERR = "bad key index";
                        } else if ("45".equals(temp)) {
                            ERR = "bad data length ";
                        } else if ("46".equals(temp)) {
                            ERR = "Invalid block";
                        }
                        logger.error("[loadMasterKey]load master key failure: AnswerCode = " + temp + "ERROR = " + ERR
                                + ",res=" + (recv == null ? "null" : InnerUtils.hexString(recv)));
                    }
                    return false;
                default:
                    throw new UnsupportedOperationException("Don`t support the loadkey mode");
            }
        }
        return true;
    }

    @Override
    public boolean loadRSA(int index, int modulusByteLength, byte[] modulus, byte[] exponent) {
        byte keyIndex = (byte) index;
        byte[] tempByte = InnerUtils.intToBytes(modulusByteLength, 2, true);
        logger.debug("[loadRSA] keyLength:" + (tempByte == null ? null : ISOUtils.hexString(tempByte)));
        byte[] moduleLenBytes = InnerUtils.intToBytes(modulus.length, 2, true);
        logger.debug("[loadRSA] moduleLen:" + (moduleLenBytes == null ? null : ISOUtils.hexString(moduleLenBytes)));
        byte[] exponentLen = InnerUtils.intToBytes(exponent.length, 2, true);
        logger.debug("[loadRSA] exponentLen:" + (exponentLen == null ? null : ISOUtils.hexString(exponentLen)));
        if (model == PinpadModel.SP) {
            try {
                byte[] reqData = new byte[2 + 1 + 4 + modulus.length + 2 + exponent.length + 4 + 2];
                reqData[0] = 0x1b;
                reqData[1] = 'g';
                reqData[2] = keyIndex;
                System.arraycopy(tempByte, 0, reqData, 3, 2);
                System.arraycopy(moduleLenBytes, 0, reqData, 5, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(reqData));
                System.arraycopy(modulus, 0, reqData, 7, modulus.length);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(reqData));
                System.arraycopy(exponentLen, 0, reqData, 7 + modulus.length, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(reqData));
                System.arraycopy(exponent, 0, reqData, 7 + 2 + modulus.length, exponent.length);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(reqData));
                byte[] br = new byte[]{0x00, 0x00, 0x00, 0x00};
                System.arraycopy(br, 0, reqData, 7 + 2 + modulus.length + exponent.length, 4);
                byte[] checkData = new byte[]{};
                System.arraycopy(checkData, 0, reqData, 7 + 2 + 4 + modulus.length + exponent.length, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(reqData));
                byte[] res = this.transport.transmit(null, reqData, 2000, true);
                if (res == null) {
                    logger.error("[loadRSA] oversea sp100 loadRSA()" + "---Serial port communication failure");
                    return false;
                }
                res = this.transport.receive(new byte[]{}, 2000);
                if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{(byte) 0xaa})) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            byte[] req = new byte[]{'7', 'i'};
            byte[] reqData = new byte[1 + 2 + 2 + modulus.length + 2 + exponent.length + 4];
            reqData[0] = keyIndex;
            System.arraycopy(tempByte, 0, reqData, 1, 2);
            System.arraycopy(moduleLenBytes, 0, reqData, 3, 2);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(modulus, 0, reqData, 5, modulus.length);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(exponentLen, 0, reqData, 5 + modulus.length, 2);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(exponent, 0, reqData, 7 + modulus.length, exponent.length);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            byte[] br = new byte[]{0x00, 0x00, 0x00, 0x00};
            System.arraycopy(br, 0, reqData, 7 + modulus.length + exponent.length, 4);
            byte[] res = this.transport.transmit(req, reqData, 2000, true);
            logger.debug("[loadRSA] load rsa rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] != 0x06) {
                logger.error("[loadRSA] load RSA failure,response code:" + (res == null ? "null" :
                        InnerUtils.hexString(res)));
                return false;
            }
            transport.sendAck();
            return true;
        }
        return false;
    }

    private class CodedText {
        private String name;
        private int index;

        public CodedText(String key, int value) {
            name = key;
            index = value;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }
    }

}
