package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.BaseDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExternalPinInput extends BaseDeviceModule implements ExtPinpadModule {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private PinpadTransport transport;
    private PinpadModel model = PinpadModel.SP;
    private Context context;
    private static final int DEFAULT_INDEX = 1;
    private int activeIndex = -1;
    private int workingKeyIndex = -1;
    private int cachedKeyIndex = -1;
    private WorkingKeyType workingKeyType = null;
    private static int activeKeySlot = DEFAULT_INDEX;

    private class Entry {
        private String text;
        private int value;

        public Entry(String text, int value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public boolean loadWorkingKey(WorkingKeyType wkType, AlgorithmMode algorithmMode, int masterKeyIndex, int workingKeyIndex, byte[] wkECB, byte[] checkData) {
        logger.debug("[loadWorkingKey] wkType:" + wkType + "; algorithmMode:" + algorithmMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);
        if (model == PinpadModel.SP) {
            if (masterKeyIndex < 0 || masterKeyIndex > 167) {
                logger.error("[loadWorkingKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            activeIndex = -1;
            this.workingKeyIndex = -1;
            cachedKeyIndex = -1;
            this.workingKeyType = null;
            boolean res = false;
            switch (wkType) {
                case MAC:
                    switch (algorithmMode) {
                        case DES:
                            res = loadWorkingKey2(0x31, masterKeyIndex, activeKeySlot, wkECB, WorkingKeyType.MAC);
                            if (null != checkData && checkData.length > 0) {
                                res = checkMacKcv(masterKeyIndex, activeKeySlot, AlgorithmMode.DES, ISOUtils.hexString(checkData));
                            }
                            writeKeyRecord(masterKeyIndex, "MAC", InnerUtils.hexString(wkECB));
                            break;
                        case SM4:
                            res = loadWorkingKey2(0x32, masterKeyIndex, activeKeySlot, wkECB, WorkingKeyType.MAC);
                            if (null != checkData && checkData.length > 0) {
                                res = checkMacKcv(masterKeyIndex, activeKeySlot, AlgorithmMode.SM4, ISOUtils.hexString(checkData));
                            }
                            writeKeyRecord(masterKeyIndex, "MAC_SM4", InnerUtils.hexString(wkECB));
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    break;
                case PIN:
                    switch (algorithmMode) {
                        case SM4:
                            res = writeKeyRecord(masterKeyIndex, "PIN_SM4", InnerUtils.hexString(wkECB));
                            break;
                        case DES:
                            res = writeKeyRecord(masterKeyIndex, "PIN", InnerUtils.hexString(wkECB));
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    break;
                case TRACK:
                    switch (algorithmMode) {
                        case DES:
                            if (workingKeyIndex == 199) {
                                res = writeKeyRecord(masterKeyIndex, "DATAENCRY", InnerUtils.hexString(wkECB));
                            } else {
                                res = writeKeyRecord(masterKeyIndex, "TRACK", InnerUtils.hexString(wkECB));
                            }
                            break;
                        case SM4:
                            if (workingKeyIndex == 199) {
                                res = writeKeyRecord(masterKeyIndex, "DATAENCRY_SM4", InnerUtils.hexString(wkECB));
                            } else {
                                res = writeKeyRecord(masterKeyIndex, "TRACK_SM4", InnerUtils.hexString(wkECB));
                            }
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    break;
            }

            if (!res) {
                logger.error("[loadWorkingKey] Load working key failure.");
                return false;
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            byte[] overseasReq = new byte[]{0x35, 0x30};
            byte[] lengthBytes;
            byte[] afterCut = new byte[wkECB.length + 6];
            byte[] baseReq;
            if (checkData != null && checkData.length >= 3) {
                afterCut = new byte[wkECB.length + 6 + 3];
            }
            afterCut[0] = (byte) masterKeyIndex;
            switch (algorithmMode) {
                case AES:
                    afterCut[1] = 1;
                    break;
                case DES:
                    afterCut[1] = 2;
                    break;
                case SM4:
                    afterCut[1] = 3;
                    break;
                default:
                    afterCut[1] = 2;
                    break;
            }


            switch (wkType) {
                case PIN:
                    afterCut[2] = 0;
                    break;
                case MAC:
                    afterCut[2] = 1;
                    break;

                case TRACK:
                    afterCut[2] = 2;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this workingkey type");
            }
            afterCut[3] = (byte) workingKeyIndex;
            lengthBytes = InnerUtils.intToBytes(wkECB.length, 2, true);
            System.arraycopy(lengthBytes, 0, afterCut, 4, lengthBytes.length);
            System.arraycopy(wkECB, 0, afterCut, 6, wkECB.length);
            if (checkData != null && checkData.length >= 3) {
                System.arraycopy(checkData, 0, afterCut, (wkECB.length + 6), 3);
            }

            baseReq = overseasReq;
            byte[] respdata = transport.exchange(baseReq, afterCut, 2000, true);
            if (respdata == null || respdata[0] == 0x15) {
                logger.error("[loadWorkingKey]load working key failed,res=" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));
                return false;
            }
            transport.release();
            if (!Arrays.equals(new byte[]{respdata[0], respdata[1]}, new byte[]{})) {
                logger.error("[loadWorkingKey] load working key failed,res=" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));
                return false;
            }
            if (!Arrays.equals(new byte[]{respdata[3], respdata[4]}, new byte[]{0x30, 0x30})) {
                logger.error("Load workingkey failure.");
                String AnswerCode = new String(new byte[]{respdata[3], respdata[4]});
                String ERROR;
                if ("02".equals(AnswerCode)) {
                    ERROR = "General error";
                } else if ("42".equals(AnswerCode)) {
                    ERROR = "bad key tag";
                } else if ("43".equals(AnswerCode)) {
                    ERROR = "bad key index";
                } else if ("45".equals(AnswerCode)) {
                    ERROR = "bad data length ";
                } else if ("46".equals(AnswerCode)) {
                    ERROR = "Invalid block";
                } else {
                    ERROR = "Error";
                }
                logger.error("[loadWorkingKey] load working key failed: AnswerCode = " + AnswerCode + "ERROR = " + ERROR + ",res=" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));
                return false;

            }
            logger.debug("[loadWorkingKey] Load workingkey success.");
        }
        return true;
    }

    @Override
    public byte[] rsaEncryDecry(int keyIndex, byte[] data) {
        logger.debug("[rsaEncryDecry] index:" + keyIndex + ";data:" + (data == null ? null : ISOUtils.hexString(data)));
        if (model == PinpadModel.SP) {
            if (null == data || data.length < 1) {
                logger.error("[rsaEncryDecry] input data shouldn't be null");
                return null;
            }
            logger.debug("[rsaEncryDecry] data.length:" + data.length);
            byte[] baseReq = new byte[1 + 1 + 1 + 2 + data.length + 2];
            baseReq[0] = 0x1B;
            baseReq[1] = 0x69;
            baseReq[2] = (byte) keyIndex;
            byte[] lenBt = InnerUtils.intToBytes(data.length, 2, true);
            System.arraycopy(lenBt, 0, baseReq, 3, lenBt.length);
            System.arraycopy(data, 0, baseReq, 3 + lenBt.length, data.length);
            System.arraycopy(new byte[]{}, 0, baseReq, 3 + lenBt.length + data.length, 2);
            logger.debug("[rsaEncryDecry] sendData:" + ISOUtils.hexString(baseReq));
            byte[] resp = transport.exchange(null, baseReq, 2000, true);
            if (resp == null) {
                logger.error("[rsaEncryDecry] Serial port communication failure");
                return null;
            }
            logger.debug("[rsaEncryDecry] rsa-respData1:" + ISOUtils.hexString(resp));
            byte[] respdata = transport.receive(new byte[]{}, 2000);
            logger.debug("[rsaEncryDecry] rsa-respData2:" + ISOUtils.hexString(respdata));
            logger.debug("[rsaEncryDecry] the result：" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));

            if (respdata == null) return null;
            byte[] dealRespData = new byte[2];//数据
            System.arraycopy(respdata, 0, dealRespData, 0, 2);
            //判断是否为EG消息类型
            if (Arrays.equals(dealRespData, new byte[]{(byte) 0xC0, (byte) 0x02})) {
                //判断ErrorCode
                byte[] errorCode = new byte[2];
                System.arraycopy(respdata, 2, errorCode, 0, 2);
                if (!Arrays.equals(errorCode, new byte[]{0x00, 0x00})) {
                    //rsaEncryDecry failed
                    logger.error("[rsaEncryDecry]  failed,status:" + ISOUtils.hexString(dealRespData));
                    return null;

                } else {
                    //EG消息格式
                    /*ERRCODE 2(占2个字节）
                      ResCode(占1个字节）
                      Len_REncrypt_Data（REncrypt_data数据域长度，占2个字节）
                      REncrypt_Data 加密/解密后的数据（变长）*/
                    //errorCode = 0
                    byte[] dataLen = new byte[2];
                    System.arraycopy(respdata, 4, dataLen, 0, 2);
                    int  len = InnerUtils.bytesToInt(dataLen, 0, 2, true);
                    byte[] realData =new byte[len];
                    if (respdata.length - errorCode.length - dealRespData.length - dataLen.length != len) {
                        logger.error("[rsaEncryDecry] RSrspEncryDecryCode.lengthAEncryDecry failed,encrypt data length error,expected:" + len + ", but received:" + (respdata.length - 6));
                        return null;
                    }
                    System.arraycopy(respdata, 6, realData, 0, len);
                    logger.debug("[rsaEncryDecry] the result：" + InnerUtils.hexString(realData));
                    byte[] rsaRspMsg = realData;
                    if(rsaRspMsg.length ==1 && Arrays.equals(rsaRspMsg, new byte[]{0x55})){//rsaEncryDecry failed
                        return null;
                    }
                    byte[] resspLen = new byte[2];
                    System.arraycopy(rsaRspMsg, 1, resspLen, 0, 2);
                    int lenAEncryDecry = InnerUtils.bytesToInt(resspLen, 0, 2, true);
                    if (rsaRspMsg.length - 3 != lenAEncryDecry) {
                        logger.error("[rsaEncryDecry] RSrspEncryDecryCode.lengthAEncryDecry failed, expected:" + lenAEncryDecry + ", but received:" + (respdata.length - 6));
                        return null;
                    }
                    byte[] rsaRspEncryDecryMsg = new byte[lenAEncryDecry];
                    System.arraycopy(rsaRspMsg, 3, rsaRspEncryDecryMsg, 0, lenAEncryDecry);
                    logger.debug("[rsaEncryDecry] the result：" + InnerUtils.hexString(rsaRspEncryDecryMsg));
                    return rsaRspEncryDecryMsg;
                }
            } else {
                //not EG Msg
                return null;
            }
        } else {
            byte[] reqCode = new byte[]{0x37, 0x6b};
            int length = 2;
            byte[] baseReq = new byte[1 + length + data.length];
            baseReq[0] = (byte) keyIndex;
            byte[] lenBt = InnerUtils.intToBytes(data.length, length, true);
            System.arraycopy(lenBt, 0, baseReq, 1, lenBt.length);
            System.arraycopy(data, 0, baseReq, 1 + lenBt.length, data.length);
            logger.debug("[rsaEncryDecry] rsa encry reqData:" + ISOUtils.hexString(baseReq));
            byte[] rsaResp = transport.exchange(reqCode, baseReq, 2000, true);
            logger.debug("[rsaEncryDecry] rsa encry rspCode:" + (rsaResp == null ? null : ISOUtils.hexString(rsaResp)));

            if (rsaResp == null || rsaResp[0] == 0x15)
                throw new DeviceRTException(-103, "RSA Encryption data failure,res=" +
                        (rsaResp == null ? "null" : InnerUtils.hexString(rsaResp)));
            transport.release();

            if (Arrays.equals(new byte[]{rsaResp[0], rsaResp[1]}, new byte[]{0x37, 0x6C})) {
                if (Arrays.equals(new byte[]{rsaResp[3], rsaResp[4]}, new byte[]{0x30, 0x30})) {
                    byte[] tempBuffers = new byte[2];
                    int i = 5;
                    tempBuffers[0] = rsaResp[i];
                    tempBuffers[1] = rsaResp[i + 1];
                    int rsaRspLen = InnerUtils.bytesToInt(tempBuffers, 0, 2, true);
                    logger.debug("[rsaEncryDecry] rsa len :" + rsaRspLen);
                    byte[] rsaRsp = new byte[rsaRspLen];
                    System.arraycopy(rsaResp, 7, rsaRsp, 0, rsaRspLen);
                    logger.debug("[rsaEncryDecry] rsa encry/decry result:" + ISOUtils.hexString(rsaRsp));
                    return rsaRsp;
                } else {
                    logger.error("[rsaEncryDecry] error code:" + ISOUtils.hexString(new byte[]{rsaResp[3], rsaResp[4]}));
                }

            } else {
                logger.error("[rsaEncryDecry] message type error---");
            }
        }
        return null;
    }

    @Override
    public boolean showMessage(List<byte[]> inputData) {
        try {
            if (null == inputData || inputData.size() < 1) {
                logger.error("[showMessage] inputData should not be null");
                return false;
            }

            if (model == PinpadModel.SP) {
                byte[] baseReq = {0x1B, 0x44, 0, 0, 0};
                byte[] respData = null;
                int index = DEFAULT_INDEX;
                for (byte[] inputD : inputData) {
                    if (null == inputD || inputD.length <= 0) {
                        continue;
                    }
                    byte[] finalReqData = new byte[5 + inputD.length];
                    baseReq[2] = ("" + index).getBytes("")[0];
                    index++;
                    System.arraycopy(baseReq, 0, finalReqData, 0, baseReq.length);
                    System.arraycopy(inputD, 0, finalReqData, 3, inputD.length);
                    finalReqData[finalReqData.length - 2] = 0x0D;
                    finalReqData[finalReqData.length - 1] = 0x0A;
                    respData = transport.exchange(null, finalReqData, 2000, true);
                    if (respData == null) {
                        logger.error("[showMessage] Serial port communication failure");
                        return false;
                    }
                    respData = transport.receive(new byte[]{}, 2000);
                    logger.debug("[showMessage] rspShowMsgCode=" + (respData == null ? null : InnerUtils.hexString(respData)));
                    if (null != respData && !Arrays.equals(new byte[]{respData[respData.length - 1]}, new byte[]{(byte) 0xAA}))
                        return false;
                }
                return true;
            } else if (model == PinpadModel.SP_OVERSEAS) {
                String country = Locale.getDefault().getCountry();
                boolean res = country.equalsIgnoreCase("");
                if (res) {

                    byte[] reqCode = new byte[]{0x38, 0x34};
                    if (inputData == null) {
                        return false;
                    }
                    byte[] baseReq = null;
                    if (inputData.size() == 1) {
                        // 01 00 00, 2-byte text length, text
                        if (inputData.get(0) == null || inputData.get(0).length < 0) {
                            return false;
                        }
                        baseReq = new byte[5 + inputData.get(0).length];
                        baseReq[0] = 0x01;
                        baseReq[1] = 0x00;
                        baseReq[2] = 0x00;
                        byte[] length = InnerUtils.intToBytes(inputData.get(0).length, 2, true);
                        System.arraycopy(length, 0, baseReq, 3, length.length);
                        System.arraycopy(inputData.get(0), 0, baseReq, 5, inputData.get(0).length);
                        byte[] respData = transport.exchange(reqCode, baseReq, 2000, true);
                        if (respData != null && respData[0] == 0x06) {
                            return true;
                        } else {
                            logger.error("[showMessage] failure, the result:" + (respData == null ? "null" : InnerUtils.hexString(respData)));
                        }
                    } else if (inputData.size() == 2) {
                        // two lines are separated by 0x1C
                        if (inputData.get(0) != null && inputData.get(0).length >= 0) {
                            if (inputData.get(1) != null && inputData.get(1).length >= 0) {
                                baseReq = new byte[5 + inputData.get(0).length + inputData.get(1).length + 1];
                                baseReq[0] = 0x01;
                                baseReq[1] = 0x00;
                                baseReq[2] = 0x00;
                                byte[] length = InnerUtils.intToBytes(inputData.get(0).length + inputData.get(1).length + 1, 2, true);
                                System.arraycopy(length, 0, baseReq, 3, length.length);
                                System.arraycopy(inputData.get(0), 0, baseReq, 5, inputData.get(0).length);
                                baseReq[5 + inputData.get(0).length] = 0X1C;
                                System.arraycopy(inputData.get(1), 0, baseReq, 6 + inputData.get(0).length, inputData.get(1).length);
                            } else {
                                baseReq = new byte[5 + inputData.get(0).length];
                                baseReq[0] = 0x01;
                                baseReq[1] = 0x00;
                                baseReq[2] = 0x00;
                                byte[] length = InnerUtils.intToBytes(inputData.get(0).length, 2, true);
                                System.arraycopy(length, 0, baseReq, 3, length.length);
                                System.arraycopy(inputData.get(0), 0, baseReq, 5, inputData.get(0).length);
                            }
                        } else if (inputData.get(1) != null && inputData.get(1).length >= 0) {
                            baseReq = new byte[5 + inputData.get(1).length + 1];
                            baseReq[0] = 0x01;
                            baseReq[1] = 0x00;
                            baseReq[2] = 0x00;
                            byte[] length = InnerUtils.intToBytes(inputData.get(1).length + 1, 2, true);
                            System.arraycopy(length, 0, baseReq, 3, length.length);
                            baseReq[5] = 0X1C;
                            System.arraycopy(inputData.get(1), 0, baseReq, 6, inputData.get(1).length);
                        } else {
                            return false;
                        }
                        byte[] respData = transport.exchange(reqCode, baseReq, 2000, true);
                        if (respData != null && respData[0] == 0x06) {
                            return true;
                        } else {
                            logger.error("[showMessage] failure, the result:" + (respData == null ? "null" : InnerUtils.hexString(respData)));
                        }

                    }
                } else {
                    // each line is followed by a 0x1C separator
                    byte[] reqCode = new byte[]{0x33, 0x43};
                    byte[] baseReq = null;
                    int offset = 0;
                byte[] finalReqData = null;
                for (byte[] inputD : inputData) {
                    if (null == inputD || inputD.length <= 0) {
                        baseReq = new byte[]{0x1C};
                        offset++;
                    } else {
                        baseReq = new byte[inputD.length + 1];
                        System.arraycopy(inputD, 0, baseReq, 0, inputD.length);
                        offset = offset + inputD.length;
                        byte[] baseReq2 = new byte[]{0x1C};
                        System.arraycopy(baseReq2, 0, baseReq, inputD.length, 1);
                        offset++;
                    }

                    if (null != finalReqData && finalReqData.length > 0) {
                        logger.debug("[showMessage] offset2======" + offset);
                        byte[] lastData = new byte[finalReqData.length];
                        System.arraycopy(finalReqData, 0, lastData, 0, finalReqData.length);
                        logger.debug("[showMessage] lastData=" + InnerUtils.hexString(lastData));
                        finalReqData = new byte[offset];
                        System.arraycopy(lastData, 0, finalReqData, 0, lastData.length);
                        logger.debug("[showMessage] finalReqData1=" + InnerUtils.hexString(finalReqData));
                        System.arraycopy(baseReq, 0, finalReqData, lastData.length, baseReq.length);
                        logger.debug("[showMessage] finalReqData2=" + InnerUtils.hexString(finalReqData));
                    } else {
                        logger.debug("[showMessage] offset2======" + offset);
                        finalReqData = new byte[offset];
                        System.arraycopy(baseReq, 0, finalReqData, 0, baseReq.length);
                        logger.debug("[showMessage] finalReqData=" + InnerUtils.hexString(finalReqData));
                    }
                }
                byte[] respData = transport.exchange(reqCode, finalReqData, 2000, true);
                if (respData != null && respData[0] == 0x06) {
                    return true;
                } else {
                    logger.error("[showMessage] Show message failure, the result:" +
                            (respData == null ? "null" : InnerUtils.hexString(respData)));
                }
            }
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
