package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MacExtParams;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.MacResult;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.BaseModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

/**
 * External pinpad module whose behaviour depends on model. SP activates working keys and chains
 * MACs over 240-byte segments. SP_OVERSEAS sends tagged, possibly split commands through
 * transport. With any other model, calcMac returns null, calculateTrackData throws and
 * cancelPinInput does nothing.
 */
public class ExternalPinInput extends BaseModule implements ExtPinpadModule {

    /**
     * Static, so this value is shared by every instance.
     */
    private static int defaultKeyIndex = 0;

    private PinpadModel model = PinpadModel.SP;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");

    /**
     * Static slot used for every working key activated by the SP MAC path.
     */
    private static int activeKeySlot = 1;

    private Context context;
    private int activeIndex = -1;
    private PinpadTransport transport;


    private class CodedText {
        private String name;
        private int index;

        public CodedText(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            return this.name;
        }

        public int getIndex() {
            return this.index;
        }
    }



    private int calcMode = 0;

    @Override
    public MacResult calcMac(KeyManagement keyManagement, int macAlgorithm, int masterKeyIndex, int workingKeyIndex, byte[] inputData, MacExtParams params) {
        logger.debug("[calcMac] keyManagement:" + keyManagement + " ;workingKeyIndex:" + workingKeyIndex);
        logger.debug("[calcMac] masterKeyIndex:" + masterKeyIndex + ";macAlgorithm:" + macAlgorithm + ";inputData:" + (inputData == null ? null : ISOUtils.hexString(inputData)));
        if (this.model == PinpadModel.SP) {
            // Algorithms 2, 3 and 4, or a calcMode of 1, bypass key activation and the version
            // checks and go to calcMac2 with key type 49 (0x31).
            if (macAlgorithm == 3 || macAlgorithm == 4 || this.calcMode == 1 || macAlgorithm == 2) {
                byte[] mac = calcMac2(49, masterKeyIndex, inputData, macAlgorithm);
                MacResult result = new MacResult(mac, null);
                return result;

            } else {
                String version = this.getVersion();
                logger.debug("[calcMac]version= " + version);

                int keytype;//0x31 / 0x32
                int macType;
                // keytype 49/50 are the 0x31/0x32 codes that calculateTrackData uses for DES and
                // SM4. macType is the code sent to the pinpad and, for algorithms 1 and 6, depends
                // on the firmware version.
                switch (macAlgorithm) {
                    case 0:
                        keytype = 49;
                        macType = 0;
                        break;
                    case 1:
                        keytype = 49;
                        // String.compareTo is lexicographic, so these version checks order
                        // firmware strings character by character, not numerically.
                        if (("000056332E322E3137").compareTo(version) <= 0) {
                            macType = 3;
                        } else {
                            macType = 2;
                        }
                        break;
                    case 5:
                        keytype = 50;
                        macType = 0;
                        break;
                    case 6:
                        keytype = 50;
                        // A null version falls back to macType 1.
                        macType = version != null && ("V3.2.18").compareTo(version) <= 0 ? 4 : 1;
                        break;
                    case 8:
                        keytype = 49;
                        macType = 2;
                        break;
                    case 9:
                        keytype = 50;
                        macType = 1;
                        break;
                    default:
                        keytype = 49;
                        macType = 1;
                        break;
                }
                logger.debug("[calcMac]macType:" + macType + ";desMode:" + keytype + ";masterKeyIndex:" + masterKeyIndex);
                if (this.activeWorkingKey(keytype, masterKeyIndex, activeKeySlot)) {
                    byte[] mac;
                    // Firmware sorting at or after "V3.2.15" takes inputs under 1000 bytes in one
                    // pinpad call. Otherwise, single calls are limited to 240 bytes below.
                    if (version != null && (("V3.2.15").compareTo(version) <= 0) && inputData.length < 1000) {
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, inputData);
                        logger.debug("[calcMac]new version cal mac Result:" + (mac == null ? null : InnerUtils.hexString(mac)));
                        MacResult macResult = new MacResult(mac, null);
                        return macResult;
                    } else if (version != null && (("V3.2.15").compareTo(version) > 0) && macAlgorithm == 1) {
                        mac = calcMac2(keytype, masterKeyIndex, inputData, macAlgorithm);
                        logger.debug("[calcMac] macAlgorithm:" + macAlgorithm + ";mac:" + (mac == null ? null : InnerUtils.hexString(mac)));
                        MacResult macResult = new MacResult(mac, null);
                        return macResult;
                    } else if (inputData.length <= 240) {
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, inputData);
                        MacResult macResult = new MacResult(mac, null);
                        return macResult;
                    } else {
                        // 分段计算: 每段240字节, 上一段的MAC与下一段开头异或后继续计算
                        byte[] cursorInputData = new byte[240];
                        System.arraycopy(inputData, 0, cursorInputData, 0, 240);
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, cursorInputData);
                        // A null or empty MAC for the first segment ends the whole calculation
                        // with null.
                        if (mac != null && mac.length > 0) {
                            // count and remainderCount cover everything after the first 240 bytes,
                            // so an exact multiple of 240 leaves remainderCount at 0 and neither
                            // tail branch runs.
                            int count = (inputData.length - 240) / 240;
                            int remainderCount = (inputData.length - 240) % 240;
                            logger.debug("[calcMac]count:" + count + ";remainderCount:" + remainderCount);

                            for (int i = 0; i < count; ++i) {
                                byte[] xorData = new byte[mac.length];
                                System.arraycopy(inputData, (i + 1) * 240, xorData, 0, mac.length);
                                byte[] macResult = transport.xor(mac, xorData);
                                System.arraycopy(macResult, 0, cursorInputData, 0, macResult.length);
                                System.arraycopy(inputData, (i + 1) * 240 + macResult.length, cursorInputData, macResult.length, 240 - macResult.length);
                                logger.debug("[calcMac]i:" + i + ";macResult:" + (macResult == null ? null : InnerUtils.hexString(macResult)));
                                logger.debug("[calcMac]i:" + i + ";cursorInputData:" + InnerUtils.hexString(cursorInputData));
                                mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, cursorInputData);
                                if (mac == null || mac.length <= 0) {
                                    logger.error("[calcMac] i:" + i + "---cal mac return null");
                                    return null;
                                }
                            }

                            // A tail no longer than the MAC is zero-padded to the MAC length,
                            // XORed with the MAC, and that block alone is MACed. For example, 485
                            // input bytes leave a 5-byte tail, so the block is those 5 bytes
                            // followed by zeros.
                            if (remainderCount > 0 && remainderCount <= mac.length) {
                                byte[] xorData = new byte[mac.length];
                                System.arraycopy(inputData, inputData.length - remainderCount, xorData, 0, remainderCount);
                                byte[] macResult = transport.xor(mac, xorData);
                                logger.debug("[calcMac]last inputdata:" + (macResult == null ? null : InnerUtils.hexString(macResult)));
                                mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, macResult);
                            } else if (remainderCount > mac.length) {
                                cursorInputData = new byte[remainderCount];
                                byte[] macResult = new byte[mac.length];
                                System.arraycopy(inputData, inputData.length - remainderCount, macResult, 0, macResult.length);
                                logger.debug("[calcMac]xorData:" + InnerUtils.hexString(macResult));
                                byte[] xor = transport.xor(mac, macResult);
                                System.arraycopy(xor, 0, cursorInputData, 0, xor.length);
                                logger.debug("[calcMac]input.length-remainderCount-macResult.length" + (inputData.length - remainderCount - xor.length));
                                System.arraycopy(inputData, inputData.length - remainderCount + xor.length, cursorInputData, xor.length, remainderCount - xor.length);
                                logger.debug("[calcMac]remainderCount>macResult.length  last inputdata:" + InnerUtils.hexString(cursorInputData));
                                mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, cursorInputData);
                            }

                            logger.debug("[calcMac]final macResult:" + (mac == null ? null : InnerUtils.hexString(mac)));

                            MacResult macResult = new MacResult(mac, null);
                            return macResult;
                        } else {
                            logger.error("[calcMac] cal mac return null");
                            return null;
                        }
                    }
                } else {
                    logger.error("[calcMac] activeAndLoadWK failed");
                    return null;
                }

            }
        } else if (this.model == PinpadModel.SP_OVERSEAS) {
            byte[] comdTag = new byte[]{'8', 'C'};
            byte[] comdDataTemp = inputData;
            byte[] inData = null;
            if (transport.padDes(comdDataTemp) == null) {
                inData = null;
            } else {
                inData = InnerUtils.hexString(transport.padDes(comdDataTemp)).getBytes();
            }
            if (macAlgorithm == 9 || macAlgorithm == 5 || macAlgorithm == 6) {
                if (transport.padSm4(comdDataTemp) == null) {
                    inData = null;
                } else {
                    inData = InnerUtils.hexString(transport.padSm4(comdDataTemp)).getBytes();
                }
            }
            logger.debug("[calcMac]mac inputData：" + (inData != null ? new String(inData) : "null"));

            // The hex round trip leaves data equal to the padded bytes. DES padding is used unless
            // the algorithm is 5, 6 or 9, which switch to SM4 padding.
            inData = InnerUtils.hex2byte(inData != null ? new String(inData) : null);
            byte[] data = inData;

            byte[] overseaMacTag = new byte[3];
            // Tag bytes: working key index, key system (0x00 MKSK, 0x01 DUKPT, 0x02 for algorithm
            // 7), then the device algorithm code. Algorithms 5 and 9 share code 0x04. For any
            // other keyManagement, bytes 1 and 2 stay 0.
            overseaMacTag[0] = (byte) workingKeyIndex;
            if (keyManagement == KeyManagement.MKSK) {
                overseaMacTag[1] = 0x00;
                switch (macAlgorithm) {
                    case 0:
                      overseaMacTag[2] = 0x00;
                      break;
                    case 1:
                      overseaMacTag[2] = 0x01;
                      break;
                    case 2:
                      overseaMacTag[2] = 0x02;
                      break;
                    case 3:
                      overseaMacTag[2] = 0x03;
                      break;
                    case 5:
                      overseaMacTag[2] = 0x04;
                      break;
                    case 9:
                      overseaMacTag[2] = 0x04;
                      break;
                    case 6:
                      overseaMacTag[2] = 0x06;
                      break;
                    case 7:
                      overseaMacTag[1] = 0x02;
                      overseaMacTag[2] = 0x05;
                      break;
                    default:
                      throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm:" + macAlgorithm);
                }
            } else if (keyManagement == KeyManagement.DUKPT) {
                overseaMacTag[1] = 0x01;
                switch (macAlgorithm) {
                case 0:
                  overseaMacTag[2] = 0x00;
                  break;
                case 1:
                  overseaMacTag[2] = 0x01;
                  break;
                case 2:
                  overseaMacTag[2] = 0x02;
                  break;
                case 3:
                  overseaMacTag[2] = 0x03;
                  break;
                default:
                  throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
                }
            }

            byte[] retCommData = null;
            byte[] retByte = null;
            boolean isAckCheck = false;
            //如果data长度大于1024字节，则分包发送数据
            if (null != data && data.length > 1024) {
                boolean firstPacket = true;
                do {
                    byte[] sendData = null;
                    if (firstPacket) {
                        byte[] realData = new byte[1024];
                        // Packet layout: 3 tag bytes, a packet-position flag at byte 3, a two-byte
                        // length at bytes 4-5, the data, and two trailing zero bytes, hence data
                        // length + 8.
                        sendData = new byte[realData.length + 8];
                        System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                        System.arraycopy(data, 0, realData, 0, realData.length);
                        byte[] byteTmp = new byte[data.length - realData.length];
                        System.arraycopy(data, realData.length, byteTmp, 0, byteTmp.length);
                        data = byteTmp;
                        sendData[3] = (byte) 0x00;
                        byte[] dataLengthTemp = InnerUtils.intToBytes(realData.length, 2, true);
                        System.arraycopy(dataLengthTemp, 0 , sendData, 4, dataLengthTemp.length);
                        System.arraycopy(realData, 0, sendData, 6, realData.length);
                        sendData[sendData.length-2] = (byte) 0x00;
                        sendData[sendData.length-1] = (byte) 0x00;
                        firstPacket = false;
                    } else {
                        if (data.length <= 1024) {
                                sendData = new byte[data.length + 8];
                                System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                                sendData[3] = (byte) 0x02;
                                byte[] dataLengthTemp = InnerUtils.intToBytes(data.length, 2, true);
                                System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                                System.arraycopy(data, 0, sendData, 6, data.length);
                                sendData[sendData.length-2] = (byte) 0x00;
                                sendData[sendData.length-1] = (byte) 0x00;
                                data = new byte[0];
                        } else {
                            byte[] realData = new byte[1024];
                            sendData = new byte[realData.length + 8];
                            System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                            System.arraycopy(data, 0, realData, 0, realData.length);
                            byte[] byteTmp = new byte[data.length - realData.length];
                            System.arraycopy(data, realData.length, byteTmp, 0, byteTmp.length);
                            data = byteTmp;
                            sendData[3] = (byte) 0x01;
                            byte[] dataLengthTemp = InnerUtils.intToBytes(realData.length, 2, true);
                            System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                            System.arraycopy(realData, 0, sendData, 6, realData.length);
                            sendData[sendData.length-2] = (byte) 0x00;
                            sendData[sendData.length-1] = (byte) 0x00;
                        }
                    }
                    retCommData = transport.transceive(comdTag, sendData, 2000, true);

                    byte[] currentRetTag = {retCommData[0], retCommData[1]};
                    // Every packet must be answered with tag "8D", or the whole calculation fails
                    // with -103.
                    if (!Arrays.equals(currentRetTag, new byte[]{'8', 'D'})) {
                        logger.debug("[calcMac]:Mac failure:" + (retCommData == null ? "null" : ISOUtils.hexString(retCommData)));
                        throw new DeviceRTException(-103, "Calculate mac failure,res=" + (retCommData != null ? ISOUtils.hexString(retCommData) : "null"));
                    }

                    byte[] answerCodeTemp = {retCommData[4], retCommData[5]};
                    // Each packet answered with code "00" is ACKed here. isAckCheck then stops the
                    // single-packet ACK below from being sent a second time.
                    if (Arrays.equals(answerCodeTemp, new byte[]{'0', '0'})) {
                        logger.info("[calcMac]:Mac ACK ok.");
                        transport.sendAck();
                    }

                } while (data.length > 0);
                isAckCheck = true;
            } else {
                byte[] sendData = new byte[data.length + 8];
                System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                sendData[3] = (byte) 0x03;
                byte[] dataLengthTemp = InnerUtils.intToBytes(data.length, 2, true);
                System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                System.arraycopy(data, 0, sendData, 6, data.length);
                sendData[sendData.length-2] = (byte) 0x00;
                sendData[sendData.length-1] = (byte) 0x00;
                retCommData = transport.transceive(comdTag, sendData, 2000, true);
            }

            retByte = retCommData;
            // A reply whose first byte is 0x15 counts as failure, like a missing reply.
            if (retByte == null || retByte[0] == 0x15) {
                logger.debug("[calcMac]Mac failure:" + (retByte == null ? "null" : InnerUtils.hexString(retByte)));
                throw new DeviceRTException(-103, "Calculate mac failure,res=" + (retByte != null ? InnerUtils.hexString(retByte) : "null"));
            }

            // The ACK goes out before the tag and answer code are checked, so the pinpad is
            // acknowledged even when the reply reports an error. After a split send, only the last
            // packet's reply reaches the checks below.
            if (!isAckCheck) {
                transport.sendAck();
            }
            byte[] currentRetTag = {retByte[0], retByte[1]};
            if (!Arrays.equals(currentRetTag, new byte[]{'8', 'D'})) {
                throw new DeviceRTException(-103, "calcaute mac failure,res=" + (retByte != null ? InnerUtils.hexString(retByte) : "null"));
            }

            // The answer code is two ASCII characters at bytes 4-5, and the MAC follows from byte
            // 6. A reply of 6 bytes or fewer yields an empty MAC.
            byte[] answerCodeTemp = {retByte[4], retByte[5]};
            if (!Arrays.equals(answerCodeTemp, new byte[]{'0', '0'})) {
                logger.error("[calcMac]Mac failure");
                String answerCode = new String(new byte[]{retByte[4], retByte[5]});
                String ERROR = "Error";
                if ("02".equals(answerCode)) {
                    ERROR = "General error";
                } else if ("42".equals(answerCode)) {
                    ERROR = "bad key usage ";
                } else if ("43".equals(answerCode)) {
                    ERROR = "bad key index";
                } else if ("45".equals(answerCode)) {
                    ERROR = "bad data length ";
                } else if ("04".equals(answerCode)) {
                    ERROR = "Invalid command sequenc";
                }
                logger.error("[calcMac] errorInfo:" + ERROR);
                throw new DeviceRTException(-103, "calcaute mac failure: " + "AnswerCode = " + answerCode + "ERROR = " + ERROR + ",res=" + (retByte != null ? InnerUtils.hexString(retByte) : "null"));
            }
            logger.debug("[calcMac]Mac success");
            byte[] macRet = new byte[0];
            if (retByte.length > 6) {
                macRet = new byte[retByte.length - 6];
                System.arraycopy(retByte, 6, macRet, 0, macRet.length);
            }
            MacResult result = new MacResult(macRet, null);
            return result;
        } else {
            return null;
        }
    }

    @Override
    public byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType msdAlgorithmType, int masterKeyIndex, int workingKeyIndex, byte[] inputData) {
        // The range 0-167 is inclusive and is checked before the empty-input check, so a bad index
        // throws even for null data.
        if (masterKeyIndex < 0 || masterKeyIndex > 167) {
            logger.error("[calcTrackData]Parameter error, master key is beyond the scope of 0-167.");
            throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }
        int desMode = msdAlgorithmType == MSDAlgorithmType.SM4_MODEL ? 0x32 : 0x31; //0x31 SINGLE_DES_AND_TRIPLE_DES 0x32 SM4
        if (inputData == null || inputData.length == 0) {
            return null;
        }
        String originTrackData = new String(inputData);
        logger.debug("[calcTrackData]The track data length：" + originTrackData.length());
        if (this.model == PinpadModel.SP) {
            // inputData is hex text. Example: 40 characters give length 20, start 22 and end 38,
            // so characters 22-37 (the 8 bytes before the last byte) are encrypted and spliced
            // back.
            int length = (originTrackData.length() + 1) / 2;
            int start = (length - 1 - 8) * 2;
            int end = (length - 1) * 2;

            logger.debug("[calcTrackData]length:" + length + ",start:" + start + ", end:" + end);

            // start is 0 or below when length is 9 or less, so tracks under 19 hex characters are
            // rejected.
            if (start <= 0) {
                logger.debug("[calcTrackData]encryptTrackData length error:" + originTrackData.length());
                return null;
            }
            int workKeyIndex = defaultKeyIndex;
            // Only 199 overrides the default working key index. Any other value loads
            // defaultKeyIndex.
            if (workingKeyIndex == 199) {
                workKeyIndex = workingKeyIndex;
            }
            boolean loadResult = this.activeAndLoadWK(desMode, masterKeyIndex, workKeyIndex);
            if (!loadResult) {
                logger.error("[calculateTrackData]activeAndLoadWK failed");
                return null;
            }
            byte[] macKey = null;
            String ENC_TDB = "";
            switch (msdAlgorithmType) {
                case UNIONPAY_MODEL: //银联
                    String TDB = originTrackData.substring(start, end);
                    String srcTDB = (transport.padDes(InnerUtils.hex2byte(TDB)) == null ? null
                            : InnerUtils.hexString(transport.padDes(InnerUtils.hex2byte(TDB))));
                    logger.debug("[calculateTrackData]TDB length:" + TDB.length());
                    logger.debug("[calculateTrackData]SRC length:" + (srcTDB == null ? 0 : srcTDB.length()));
                    // The loop count comes from the padded length in 16-hex-character (8-byte)
                    // blocks, while each block is read from the unpadded TDB.
                    for (int i = 0; i < srcTDB.length() / 16; i++) {
                        // get the source data
                        byte[] data = InnerUtils.hex2byte(TDB.substring(i * 16, (i + 1) * 16));
                        byte[] bs = desEncrypt(0x31, masterKeyIndex, defaultKeyIndex, data);
                        if (bs == null) {
                            logger.error("[calculateTrackData]calTrackData proDesEncry 0x31 return null");
                            return null;
                        }
                        logger.debug("[calculateTrackData]calTrackData:" + bs);
                        ENC_TDB += InnerUtils.hexString(bs);
                    }
                    logger.debug("[calculateTrackData]result:" + ENC_TDB);
                    macKey = InnerUtils.hex2byte(ENC_TDB);
                    break;
                case SM4_MODEL: //sm4
                    String TDBSM4 = originTrackData.substring(start, end);
                    String srcTDBSM4 = (transport.padSm4(InnerUtils.hex2byte(TDBSM4)) == null ? null
                            : InnerUtils.hexString(transport.padSm4(InnerUtils.hex2byte(TDBSM4))));
                    logger.debug("[calculateTrackData]TDB length:" + TDBSM4.length());
                    logger.debug("[calculateTrackData]SRC length:" + (srcTDBSM4 == null ? 0 : srcTDBSM4.length()));
                    // SM4 works on 32-hex-character (16-byte) blocks taken from the padded data,
                    // so the encrypted part can be longer than the 16 characters it replaces.
                    for (int i = 0; i < srcTDBSM4.length() / 32; i++) {
                        // get the source data
                        byte[] data = InnerUtils.hex2byte(srcTDBSM4.substring(i * 32, (i + 1) * 32));
                        byte[] bs = desEncrypt(0x32, masterKeyIndex, defaultKeyIndex, data);
                        if (bs == null) {
                            logger.error("[calculateTrackData] proDesEncry 0x32 return null");
                            return null;
                        }
                        logger.debug("[calculateTrackData]calTrackData:" + bs);
                        ENC_TDB += InnerUtils.hexString(bs);
                    }
                    logger.debug("[calculateTrackData]result:" + ENC_TDB);
                    macKey = InnerUtils.hex2byte(ENC_TDB);
                    break;
                default:
                    break;
            }
            logger.debug("[calculateTrackData]The final track data：" + (macKey == null ? "null" : InnerUtils.hexString(macKey)));
            String result = "null";
            if (macKey != null) {
                result = InnerUtils.hexString(macKey);
            }
            if (result.length() == 0 || result == null) {
                return null;
            } else {
                // Prefix and suffix are kept as they are. The track length changes whenever the
                // encrypted part differs in length from the replaced slice.
                String encryptTrackData = originTrackData.substring(0, start) + result + originTrackData.substring(end);
                logger.debug("[calculateTrackData] ENC_TDB :" + result);
                logger.debug("[calculateTrackData] track length :" + originTrackData.length());
                logger.debug("[calculateTrackData] encTrack length :" + encryptTrackData.length());

                return encryptTrackData.getBytes();
            }
        } else {
            throw new UnsupportedOperationException("Don`t support this method");
        }
    }

    @Override
    public void cancelPinInput() {
        logger.debug("[cancelPinInput] pinpadModel:" + model);
        if (this.model == PinpadModel.SP) {
            // The SP reset runs on its own thread so the caller does not wait. Any exception is
            // only printed.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (this.model == PinpadModel.SP_OVERSEAS) {
            // The overseas cancel sends command "38" with no data and waits for no reply.
            byte[] comdTag = {'3', '8'};
            transport.send(comdTag, null);
        }
    }
}
