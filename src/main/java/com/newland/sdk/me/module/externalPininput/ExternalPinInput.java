package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.support.annotation.Nullable;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractModule;
import com.newland.sdk.mtypex.ModuleManager;
import com.newland.sdk.utils.ISOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class ExternalPinInput extends AbstractModule implements ExtPinpadModule {
    private static final int MODE_NONE = 0;
    private static final int MODE_TWO = 2;
    private static final int STATE_IDLE = 0;
    private static final byte TYPE_CODE_TWO = 2;
    private static final byte TYPE_CODE_THREE = 3;
    private static final byte ERROR_ANSWER_CODE = 21;
    private static final int MAX_SERIAL_TIMEOUT = 7968;
    private static final byte MIN_PIN_LENGTH = 6;
    private static final int STATE_DONE = 2;
    private static final int STATE_ERROR = 3;
    private static final String parameterFilePath = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    private static final int BUFFER_BLOCK_SIZE = 1024;
    private static final int DEFAULT_INDEX = 1;
    private static final int STATE_BUSY = 1;
    private static int defaultKeyIndex = 0;
    private static int activeKeySlot = DEFAULT_INDEX;
    private PinpadExtParams extParams;
    private Context context;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private int cachedKeyIndex;
    private int workingKeyIndex;
    private WorkingKeyType workingKeyType;
    private String cachedKeyName;
    private PinpadModel model = PinpadModel.SP;
    private String pinpadName;
    private int calcMode;
    private int activeIndex = -1;
    private PinpadTransport transport;
    private PinpadInitExtParams initParams;

    public ExternalPinInput(ModuleManager moduleManger) {
        super(moduleManger);
        this.cachedKeyIndex = -1;
        this.workingKeyIndex = -1;
        this.workingKeyType = null;
        this.calcMode = MODE_NONE;
    }

    public ExternalPinInput(ModuleManager moduleManger, Context context) {
        super(moduleManger);
        this.cachedKeyIndex = -1;
        this.workingKeyIndex = -1;
        this.workingKeyType = null;
        this.calcMode = MODE_NONE;

        this.context = context;
        this.transport = PinpadTransport.getInstance(moduleManger, context);
        this.model = this.transport.getPinpadModel();
    }

    // XOR of the bytes from index len up to index iSecLenLoc, both included.
    private static final byte xorChecksum(byte[] pLen, int len, int iSecLenLoc) {
        byte tmpLen = pLen[len];

        while (++len <= iSecLenLoc) {
            tmpLen = (byte) ((tmpLen ^ pLen[len]) & 255);
        }

        return tmpLen;
    }

    // Cuts the text to at most 16 display columns; characters wider than 8 bits take two columns.
    private ExternalPinInput.CodedText splitByCharWidth(String content) {
        char[] ch = content.toCharArray();
        int width = 0;
        int index = 0;

        for (int i = 0; i < ch.length; ++i) {
            if (Integer.toBinaryString(ch[i]).length() > 8) {
                if (width >= 15) {
                    break;
                }

                width += 2;
            } else {
                if (width >= 16) {
                    break;
                }

                ++width;
            }

            ++index;
        }

        String text = content.substring(0, index);
        return new ExternalPinInput.CodedText(text, width);
    }

    private CipherResult encryptWithCbc(int desMode, int groupNo, int serialNo, byte[] data, @Nullable CipherExtParams cipherExtParams) {
        int tempSerialNo = defaultKeyIndex;
        if (!this.activeAndLoadWK(desMode, groupNo, tempSerialNo)) {
            this.logger.error("[encryptSm4WithCBC] activeAndLoadWK failed");
            return null;
        } else {
            byte[] tempDatabytes = this.transport.formatData(data);
            String strData = tempDatabytes == null ? null : InnerUtils.hexString(this.transport.formatData(data));
            if (strData == null) {
                return null;
            } else {
                byte[] tmpCbcinit = cipherExtParams.getCbcInit();
                int tmpl = 4000;
                int paddedLen = (data.length + 16 - 1) / 16 * 16;
                int sendLen = paddedLen / tmpl;
                int lastLen = paddedLen % tmpl;
                this.logger.debug("" + sendLen);
                long startTime = System.currentTimeMillis();
                long endTime;
                if (sendLen >= 1) {
                    // Sent in 4000-byte chunks; the last 16 cipher bytes of a chunk are the next chunk's IV.
                    byte[] oneBlock = new byte[tmpCbcinit.length + tmpl];
                    byte[] newData = new byte[paddedLen];
                    byte[] retData = new byte[paddedLen];
                    Arrays.fill(newData, (byte) 0);
                    System.arraycopy(data, 0, newData, 0, data.length);

                    int i;
                    for (i = 0; i < sendLen; ++i) {
                        this.logger.debug("" + i + "1");
                        System.arraycopy(tmpCbcinit, 0, oneBlock, 0, tmpCbcinit.length);
                        System.arraycopy(newData, i * tmpl, oneBlock, tmpCbcinit.length, tmpl);
                        byte[] encryData = this.encryptProtocol(50, groupNo, tempSerialNo, oneBlock);
                        System.arraycopy(encryData, 0, retData, i * tmpl, tmpl);
                        tmpCbcinit = new byte[16];
                        System.arraycopy(encryData, encryData.length - 16, tmpCbcinit, 0, 16);
                        this.logger.debug("" + ISOUtils.hexString(tmpCbcinit));
                    }

                    if (lastLen != 0) {
                        this.logger.debug("" + i);
                        oneBlock = new byte[tmpCbcinit.length + lastLen];
                        System.arraycopy(tmpCbcinit, 0, oneBlock, 0, tmpCbcinit.length);
                        System.arraycopy(newData, sendLen * tmpl, oneBlock, tmpCbcinit.length, lastLen);
                        System.arraycopy(this.encryptProtocol(50, groupNo, tempSerialNo, oneBlock), 0, retData, sendLen * tmpl, lastLen);
                    }

                    endTime = System.currentTimeMillis();
                    this.logger.debug("" + (endTime - startTime) + "" + ISOUtils.hexString(retData));
                    return new CipherResult(retData, null);
                } else {
                    byte[] vector = new byte[paddedLen + tmpCbcinit.length];
                    Arrays.fill(vector, (byte) 0);
                    System.arraycopy(tmpCbcinit, 0, vector, 0, tmpCbcinit.length);
                    System.arraycopy(data, 0, vector, tmpCbcinit.length, data.length);
                    byte[] encrypted = this.encryptProtocol(50, groupNo, tempSerialNo, vector);
                    endTime = System.currentTimeMillis();
                    this.logger.debug("" + (endTime - startTime) + "" + ISOUtils.hexString(encrypted));
                    return new CipherResult(encrypted, null);
                }
            }
        }
    }

    private String readWorkingKey(int key, String wkType) {
        this.logger.debug("[keyFileRead] masterKeyIndex" + key + "wkType:" + wkType + "context:" + this.context.getPackageName());
        KeyFileStore store = new KeyFileStore(this.context);
        final Map<String, KeyRecord> map = store.readRecords();
        KeyRecord record = map.get(String.valueOf(key));
        if (record == null) {
            return null;
        } else {
            String wk = null;
            if (wkType.equals("PIN")) {
                wk = record.getPinKey();
            } else if (wkType.equals("PIN_SM4")) {
                wk = record.getPinSm4Key();
            } else if (wkType.equals("TRACK")) {
                wk = record.getTrackKey();
            } else if (wkType.equals("TRACK_SM4")) {
                wk = record.getTrackSm4Key();
            } else if (wkType.equals("DATAENCRY")) {
                wk = record.getDataEncryptKey();
            } else if (wkType.equals("DATAENCRY_SM4")) {
                wk = record.getDataEncryptSm4Key();
            }

            return wk;
        }
    }

    private void startPlainPinInput2(int waitTime, PinInputListener listener, PinpadExtParams pinpadExtParams) {
        if (pinpadExtParams == null) {
            pinpadExtParams = new PinpadExtParams(0, 6);
        }

        if (this.model != PinpadModel.SP) {
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        } else if (!this.setPinLength(pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen())) {
            this.logger.error("[startExternalPlainPinInput]Set pin length failure");
            listener.onError(-1, "Set pin length failure.");
        } else {
            byte[] startOrder = new byte[]{};
            if (this.transport.sendCommand(null, startOrder, waitTime * 1000 + 1000, true) == null) {
                listener.onError(-1, "Serial port communication failure");
            } else {
                try {
                    byte[] res = this.transport.exchange(new byte[0], waitTime * 1000 + 1000);
                    byte[] tempByte = new byte[1];
                    tempByte[0] = res[res.length - 1];
                    byte[] compByte = new byte[]{-86};
                    if (Arrays.equals(tempByte, compByte)) {
                        startOrder = new byte[]{};
                        if (this.transport.sendCommand(null, startOrder, 2000, true) == null) {
                            listener.onError(-1, "Serial port communication failure");
                            return;
                        }

                        byte[] instcu = PinpadTransport.toTwoBytes(5000);
                        byte[] sres = this.transport.exchange(new byte[0], 2000);
                        tempByte = new byte[1];
                        tempByte[0] = sres[sres.length - 1];
                        compByte = new byte[]{2};
                        if (Arrays.equals(tempByte, compByte)) {
                            res = this.transport.exchange(new byte[0], 2000);
                            byte pinLength = res[res.length - 1];
                            this.logger.debug("[startExternalPlainPinInput]Password length:" + pinLength);
                            byte[] btLen = PinpadTransport.toTwoBytes(pinLength);
                            byte[] inscp = new byte[]{-64, 2, instcu[0], instcu[1], btLen[0], btLen[1]};
                            byte[] result = this.transport.exchange(inscp, 2000);
                            this.logger.debug("[startExternalPlainPinInput]Get plain pin ，result:" + (result == null ? "null" : "******"));
                            byte[] lastResult = new byte[pinLength];
                            System.arraycopy(result, result.length - pinLength, lastResult, 0, pinLength);
                            int len = pinLength / 2;
                            byte[] bytePin = this.transport.decodeData(lastResult, pinLength);
                            listener.onFinish(len, bytePin, null);
                            this.logger.debug("[startExternalPlainPinInput]Plain pin：" + (this.transport.decodeData(lastResult, pinLength) != null ? "******" : "null"));
                        } else {
                            listener.onError(-1, "The format is wrong.");
                        }
                    } else {
                        tempByte = new byte[1];
                        tempByte[0] = res[res.length - 1];
                        compByte = new byte[]{85};
                        if (Arrays.equals(tempByte, compByte)) {
                            this.logger.debug("[startExternalPlainPinInput]Press cancal key");
                            listener.onCancel();
                        } else if (res[res.length - 1] == 0) {
                            this.logger.debug("[startExternalPlainPinInput]Invoke cancel interface");
                            listener.onCancel();
                        } else {
                            listener.onError(-1, "Input pin failure.");
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (exception.fillInStackTrace() instanceof ProcessTimeoutException) {
                        this.reset();
                        listener.onTimeout();
                    } else {
                        this.reset();
                        listener.onError(-1, "Input pin failure:" + exception.getMessage());
                    }
                }

            }
        }
    }

    private boolean checkMacKcv(int nGroupNo, int nKeySerialNo, AlgorithmMode mode, String kcv) {
        byte[] res;
        byte[] plain;
        if (this.activeAndLoadWK(mode == AlgorithmMode.SM4 ? 50 : 49, nGroupNo, nKeySerialNo)) {
            if (mode == AlgorithmMode.DES) {
                plain = ISOUtils.hex2byte("0000000000000000");
                res = this.desEncrypt(49, nGroupNo, nKeySerialNo, plain);
                this.logger.debug("" + (res == null ? "" : ISOUtils.hexString(res)) + "" + kcv);
                if (res != null) {
                    String kcvResult = ISOUtils.hexString(res);
                    return kcvResult.startsWith(kcv);
                }

                this.logger.error("[checkMacKcv] 0x31 return null");
            } else if (mode == AlgorithmMode.SM4) {
                plain = ISOUtils.hex2byte("00000000000000000000000000000000");
                res = this.desEncrypt(50, nGroupNo, nKeySerialNo, plain);
                this.logger.debug("" + (res == null ? "" : ISOUtils.hexString(res)) + "" + kcv);
                if (res != null) {
                    String kcvResult = ISOUtils.hexString(res);
                    return kcvResult.startsWith(kcv);
                }

                this.logger.error("[checkMacKcv] 0x32 return null");
            }

            return false;
        } else {
            this.logger.error("[checkMacKcv]activeAndLoadWK failed");
            return false;
        }
    }

    private boolean writeKeyRecord(int key, String wkType, String wk) {
        this.logger.debug("[keyFileWriter] masterKeyIndex:" + key + ";wkType:" + wkType + ";data" + wk);
        KeyFileStore store = new KeyFileStore(this.context);
        Map<String, KeyRecord> map = store.readRecords();
        KeyRecord record = map.get(String.valueOf(key));
        if (record == null) {
            record = new KeyRecord();
        }

        if (wkType.equals("PIN")) {
            record.setPinKey(wk);
        } else if (wkType.equals("PIN_SM4")) {
            record.setPinSm4Key(wk);
        } else if (wkType.equals("TRACK")) {
            record.setTrackKey(wk);
        } else if (wkType.equals("TRACK_SM4")) {
            record.setTrackSm4Key(wk);
        } else if (wkType.equals("MAC")) {
            record.setMacKey(wk);
        } else if (wkType.equals("MAC_SM4")) {
            record.setMacSm4Key(wk);
        } else if (wkType.equals("DATAENCRY")) {
            record.setDataEncryptKey(wk);
        } else if (wkType.equals("DATAENCRY_SM4")) {
            record.setDataEncryptSm4Key(wk);
        }

        record.setKeyIndex(String.valueOf(key));
        map.put(String.valueOf(key), record);
        return store.writeRecords(map);
    }

    private boolean loadMasterKeyByMk(AlgorithmMode algorithmMode, byte[] masterKey, int masterKeyIndex, int workingKeyIndex) {
        if (masterKeyIndex >= 0 && masterKeyIndex <= 167) {
            if (algorithmMode == AlgorithmMode.AES) {
                throw new DeviceInvokeException("unsupport AES algorithm mode");
            } else {
                boolean isCode = this.clearMainKey(masterKeyIndex);
                if (!isCode) {
                    this.logger.error("[loadMasterKeyByMk]clearMainKey failed----");
                    return false;
                } else {
                    isCode = this.activeWorkingKey(algorithmMode == AlgorithmMode.SM4 ? 50 : 49, masterKeyIndex, 0);
                    if (!isCode) {
                        this.logger.error("[loadMasterKeyByMk]active failed");
                        return false;
                    } else {
                        byte[] CheckValue = new byte[]{'8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8'};
                        byte[] temp_CheckValue = this.transport.encodeData(CheckValue, CheckValue.length);
                        byte[] temp_MK = this.transport.encodeData(masterKey, masterKey.length);
                        byte[] request = new byte[(masterKey.length * 2 + 4 + 32 + 2)];
                        request[0] = 27;
                        request[1] = 109;
                        request[2] = (byte) workingKeyIndex;
                        request[3] = (byte) masterKeyIndex;
                        System.arraycopy(temp_CheckValue, 0, request, 4, temp_CheckValue.length);
                        System.arraycopy(temp_MK, 0, request, 4 + temp_CheckValue.length, temp_MK.length);
                        System.arraycopy(new byte[0], 0, request, 4 + temp_CheckValue.length + temp_MK.length, 2);
                        byte[] res = this.transport.sendCommand(null, request, 2000, true);
                        if (res == null) {
                            this.logger.error("");
                            return false;
                        } else {
                            res = this.transport.exchange(new byte[0], 2000);
                            byte[] lastByte = new byte[]{res[res.length - 1]};
                            byte[] successByte = new byte[]{-86};
                            if (Arrays.equals(lastByte, successByte)) {
                                this.logger.debug("[loadMasterKeyByMk]装载秘文主密钥成功");
                                return true;
                            } else {
                                this.logger.error("" + (res == null ? "null" : ISOUtils.hexString(res)));
                                return false;
                            }
                        }
                    }
                }
            }
        } else {
            this.logger.error("[loadMasterKeyByMk]key index error,not 0-167");
            throw new DeviceInvokeException("[loadMasterKeyByMk]key index error");
        }
    }

    private byte[] mainKeyDecrypt(int mkSerialNo, byte[] plainData) {
        byte[] tmp = new byte[plainData.length + 3 + 2];
        tmp[0] = 27;
        tmp[1] = 75;
        tmp[2] = (byte) mkSerialNo;
        System.arraycopy(plainData, 0, tmp, 3, plainData.length);
        tmp[tmp.length - 2] = 13;
        tmp[tmp.length - 1] = 10;
        byte[] res = this.transport.sendCommand(null, tmp, 2000, true);
        if (res == null) {
            this.logger.error("[mainKeyDecrypt]Serial port communication failure");
            return null;
        } else {
            res = this.transport.exchange(new byte[0], 2000);
            this.logger.debug(ISOUtils.hexString(res));
            byte[] tempByte = new byte[]{res[res.length - 1]};
            byte[] compByte = new byte[]{2};
            if (Arrays.equals(tempByte, compByte)) {
                res = this.transport.exchange(new byte[0], 2000);
                byte Len = res[res.length - 1];
                byte[] btLen = PinpadTransport.toTwoBytes(Len);
                byte[] inscp = new byte[]{-64, 2, 0, 60, btLen[0], btLen[1]};
                byte[] result = this.transport.exchange(inscp, 2000);
                byte[] lastResult = new byte[Len];
                System.arraycopy(result, result.length - Len, lastResult, 0, Len);
                byte[] bytePin = this.transport.decodeData(lastResult, Len);
                this.logger.debug("[mainKeyDecrypt] the result: " + (bytePin == null ? "null" : InnerUtils.hexString(bytePin)));
                return bytePin;
            } else {
                this.logger.error("[mainKeyDecrypt]The format is wrong. Not end with 02");
                return null;
            }
        }
    }

    private byte[] encryptOverseas(int wKIndex, byte[] keyData, byte[] ivData, boolean isFontadder) {
        byte[] temp = new byte[]{'8', '0'};
        byte[] request = new byte[ivData != null ? 6 + keyData.length + ivData.length : 6 + keyData.length];
        request[0] = (byte) wKIndex;
        if (isFontadder) {
            if (ivData == null) {
                request[1] = 2;
            } else {
                request[1] = 1;
            }
        } else if (ivData != null) {
            request[1] = 3;
        } else {
            request[1] = 4;
        }

        byte[] dataLen = InnerUtils.intToBytes(keyData.length, 2, true);
        System.arraycopy(dataLen, 0, request, 2, dataLen.length);
        System.arraycopy(keyData, 0, request, 4, keyData.length);
        if (ivData == null) {
            request[4 + keyData.length] = 1;
        } else {
            request[4 + keyData.length] = 0;
        }

        request[4 + keyData.length + 1] = 0;
        if (ivData != null) {
            System.arraycopy(ivData, 0, request, 4 + keyData.length + 2, ivData.length);
        }

        byte[] res = this.transport.sendCommand(temp, request, 4000, true);
        if (res != null && res[0] != 21) {
            this.transport.clearBuffer();
            byte[] lastResult = new byte[]{res[0], res[1]};
            byte[] compareResult = new byte[]{};
            if (!Arrays.equals(lastResult, compareResult)) {
                throw new DeviceRTException(-103, "Encrypt data failure,res=" + (res == null ? "null" : InnerUtils.hexString(res)));
            } else {
                lastResult = new byte[]{res[4], res[5]};
                compareResult = new byte[]{'0', '0'};
                if (Arrays.equals(lastResult, compareResult)) {
                    byte[] len = new byte[]{res[6], res[7]};
                    int b_len = InnerUtils.bytesToInt(len, 0, 2, true);
                    byte[] finalResult = new byte[b_len];
                    System.arraycopy(res, 8, finalResult, 0, InnerUtils.bytesToInt(len, 0, 2, true));
                    return finalResult;
                } else {
                    this.logger.error("encryptOverseas Enctyption data error.");
                    String tempCode = new String(new byte[]{res[4], res[5]});
                    String errorInfo = "";
                    if ("02".equals(tempCode)) {
                        errorInfo = "General error";
                    } else if ("42".equals(tempCode)) {
                        errorInfo = "bad key tag";
                    } else if ("43".equals(tempCode)) {
                        errorInfo = "bad key index";
                    } else if ("45".equals(tempCode)) {
                        errorInfo = "bad data length ";
                    } else {
                        errorInfo = "Error";
                    }

                    this.logger.error("[encryptOverseas] errorInfo:" + errorInfo);
                    throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + tempCode + "ERROR = " + errorInfo + ",res=" + (res == null ? "null" : InnerUtils.hexString(res)));
                }
            }
        } else {
            throw new DeviceRTException(-103, "Encryption data failure,res=" + (res == null ? "null" : InnerUtils.hexString(res)));
        }
    }

    private boolean activeAndLoadWK(int desMode, int nGroupNo, int nSerialNo) {
        this.logger.debug("[activeAndLoadWK] desMode:" + desMode + ";nGroupNo:" + nGroupNo + ";nSerialNo:" + nSerialNo);
        if (desMode == 49) {
            if (nSerialNo == 199) {
                this.activeWorkingKey(49, nGroupNo, defaultKeyIndex);
            } else {
                this.activeWorkingKey(49, nGroupNo, nSerialNo);
            }
        } else if (desMode == 50) {
            if (nSerialNo == 199) {
                this.activeWorkingKey(50, nGroupNo, defaultKeyIndex);
            } else {
                this.activeWorkingKey(50, nGroupNo, nSerialNo);
            }
        }

        if (nSerialNo == 199) {
            this.logger.debug("[activeAndLoadWK] load DATAENCRY Workingkey begin");
            String wk = null;
            if (desMode == 49) {
                wk = this.readWorkingKey(nGroupNo, "DATAENCRY");
            } else {
                wk = this.readWorkingKey(nGroupNo, "DATAENCRY_SM4");
            }

            if (wk != null && wk.length() != 0) {
                boolean isLoad = this.loadWorkingKey2(desMode, nGroupNo, defaultKeyIndex, InnerUtils.hex2byte(wk), WorkingKeyType.TRACK);
                if (!isLoad) {
                    this.logger.error("[activeAndLoadWK] Encryption failure. Don`t exist the workingkey");
                    return false;
                }

                this.logger.debug("[activeAndLoadWK] loadWorkingkey end");
            } else {
                this.logger.error("Don`t exist the workingkey");
                return false;
            }
        } else if (nSerialNo == defaultKeyIndex) {
            this.logger.debug("[activeAndLoadWK] loadWorkingkey begin");
            String wk = null;
            if (desMode == 49) {
                wk = this.readWorkingKey(nGroupNo, "TRACK");
            } else {
                wk = this.readWorkingKey(nGroupNo, "TRACK_SM4");
            }

            if (wk != null && wk.length() != 0) {
                boolean isLoad = this.loadWorkingKey2(desMode, nGroupNo, defaultKeyIndex, InnerUtils.hex2byte(wk), WorkingKeyType.TRACK);
                if (!isLoad) {
                    this.logger.error("[activeAndLoadWK] Encryption failure. Don`t exist the workingkey");
                    return false;
                }

                this.logger.debug("[activeAndLoadWK] loadWorkingkey end");
            } else {
                this.logger.error("[activeAndLoadWK] Don`t exist the workingkey");
                return false;
            }
        }

        return this.activeWorkingKey(desMode, nGroupNo, nSerialNo == 199 ? defaultKeyIndex : nSerialNo);
    }

    private class CodedText {
        private String name;
        private int index;

        public CodedText(String content, int position) {
            this.name = content;
            this.index = position;
        }

        public String getName() {
            return this.name;
        }

        public int getIndex() {
            return this.index;
        }
    }

}
