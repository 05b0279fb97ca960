package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MessageExtParams;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.font.FontUtils;
import com.newland.sdk.module.pin.AccountInputType;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/*
 * External pinpad module: shows messages on the pinpad and runs the PIN entry flow
 * on a background thread.
 */
public class ExternalPinInput extends AbstractModule implements ExtPinpadModule {
    private static final int DEFAULT_INDEX = 1;

    private String cachedKeyName;
    private PinpadExtParams extParams;
    private PinpadModel model = PinpadModel.SP;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private int activeIndex = -1;
    private Context context;
    private PinpadTransport transport;

    /**
     * Pairs a text with an index; showMessage sends the index as that line's length byte.
     */
    private class CodedText {
        /**
         * 编码文本
         */
        private String name;
        /**
         * 编码文本占用宽度
         */
        private int index;

        public CodedText(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }
    }

    @Override
    public boolean showMessage(List<String> inputData, MessageExtParams messageExtParams) {
        try {
            if ((inputData == null) || (inputData.size() < 1)) {
                logger.error("[showMessage] inputData should not be null.");
                return false;
            }

            // Both UnsupportedOperationExceptions below are caught by the outer catch, so the
            // caller gets false rather than an exception.
            if (model == PinpadModel.SP) {
                throw new UnsupportedOperationException("Don't support this method [showMessage2].");
            } else if (model == PinpadModel.SP_OVERSEAS) {
                String version = getVersion();
                if (version != null) {
                    // String comparison is lexicographic, so it orders versions correctly only
                    // when they share this fixed, zero-padded layout. A null version skips the
                    // check.
                    if (("V04.00.03").compareTo(version) > 0) {
                        throw new UnsupportedOperationException("Don't support this method [showMessage2], the version must be greater than or equal to V04.00.03.");
                    }
                }

                byte[] cmd = {0x33, 0x36};
                byte[] data;
                byte[] line1 = new byte[0];
                byte[] line2 = new byte[0];
                int line1Len = 0;
                int line2Len = 0;
                FontUtils fontUtils = new FontUtils();
                CodedText codedText;
                // A list of any other size sends two empty lines, and a null or empty entry also
                // gives an empty line.
                if (inputData.size() == 1) {
                    if ((inputData.get(0) != null) && (inputData.get(0).length() > 0)) {

                        // 显示第一行字符串
                        codedText = splitByCharWidth(inputData.get(0));
                        line1 = fontUtils.getDot_16x16(context, codedText.getName());
                        line1Len = codedText.getIndex();

                        logger.debug("[showMessage] line1Len:" + line1Len + ", line1:" + codedText.getName()
                                + ", dot:" + ISOUtils.hexString(line1));
                    }

                } else if (inputData.size() == 2) {
                    if ((inputData.get(0) != null) && (inputData.get(0).length() > 0)) {

                        // 显示第一行字符串
                        codedText = splitByCharWidth(inputData.get(0));
                        line1 = fontUtils.getDot_16x16(context, codedText.getName());
                        line1Len = codedText.getIndex();

                        logger.debug("[showMessage] line1Len:" + line1Len + ", line1:" + codedText.getName()
                                + ", dot:" + ISOUtils.hexString(line1));
                    }

                    if ((inputData.get(1) != null) && (inputData.get(1).length() > 0)) {

                        // 显示第二行字符串
                        codedText = splitByCharWidth(inputData.get(1));
                        line2 = fontUtils.getDot_16x16(context, codedText.getName());
                        line2Len = codedText.getIndex();

                        logger.debug("[showMessage] line2Len:" + line2Len + ", line2Len:" + codedText.getName()
                                + ", dot:" + ISOUtils.hexString(line2));
                    }
                }
                // Layout: two length bytes, line 1 dots, 0x1C, line 2 dots, 0x1C. A 32-byte first
                // line with an empty second line gives 36 bytes, with separators at 34 and 35.
                // Each getIndex value is cast to a single byte.
                data = new byte[2 + line1.length + 1 + line2.length + 1];
                data[0] = (byte) line1Len;
                data[1] = (byte) line2Len;
                if (line1.length == 0) {
                    data[2] = 0x1C;
                } else {
                    System.arraycopy(line1, 0, data, 2, line1.length);
                    data[2 + line1.length] = 0x1C;
                }
                if (line2.length == 0) {
                    data[2 + line1.length + 1 + line2.length] = 0x1C;
                } else {
                    System.arraycopy(line2, 0, data, 2 + line1.length + 1, line2.length);
                    data[2 + line1.length + 1 + line2.length] = 0x1C;
                }

                byte[] result = transport.sendAndReceive(cmd, data, 2000, true);
                if (result == null && result[0] != 0x06) {
                    logger.error("[showMessage] Show message failure, the result:" + (result == null ? "null" : InnerUtils.hexString(result)));
                    return false;
                }
                transport.clear();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Models other than SP_OVERSEAS end here with false, as does any exception.
        return false;
    }

    /**
     * Runs the PIN entry on a background thread and reports the outcome to the listener.
     */
    @Override
    public void startExternalPinInput(
            final KeyManagement keyManagement,
            final AlgorithmMode algorithmMode,
            final int masterKeyIndex,
            final int workingKeyIndex,
            final String extPan,
            final int timeOut,
            final PinInputListener pinInputListener,
            final PinpadExtParams pinpadExtParams) {
        // The background thread reads these fields rather than the parameters. A second call made
        // before the first thread has used them replaces that thread's PAN and parameters.
        extParams = pinpadExtParams;
        cachedKeyName = extPan;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("[startExternalPinInput] pinpadModel:" + model);
                logger.debug("[startExternalPinInput] keyManagement:" + keyManagement + "; algorithmMode:" + algorithmMode + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex:" + workingKeyIndex);
                logger.debug("[startExternalPinInput] extPan:" + cachedKeyName + "; timeOut:" + timeOut + ": pinInputListener:" + pinInputListener + "; pinpadExtParams:" + extParams);

                // Default parameters allow 0 to 6 digits, and the account type follows whether a
                // PAN was given.
                if (extParams == null) {
                    if (cachedKeyName == null) {
                        extParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT,0, 6);
                    } else {
                        extParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT,0, 6);
                    }
                }

                // The SP model supports only MKSK with DES or SM4. Any other combination throws on
                // the background thread with no listener callback, and a model other than SP and
                // SP_OVERSEAS ends the thread with no callback either.
                if (model == PinpadModel.SP) {
                    if ((keyManagement == KeyManagement.MKSK) && (algorithmMode == AlgorithmMode.DES)) {
                        if (extParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
                            try {
                                startPinInput(49, extParams.getInputMinLen(), extParams.getInputMaxLen(),
                                        masterKeyIndex, cachedKeyName, timeOut, pinInputListener);
                            } catch (Exception e) {
                                pinInputListener.onError(-1, e.getMessage());
                            }

                        } else if (extParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {
                            try {
                                startPinInput(49, extParams.getInputMinLen(), extParams.getInputMaxLen(),
                                        masterKeyIndex, null, timeOut, pinInputListener);
                            } catch (Exception e) {
                                pinInputListener.onError(-1, e.getMessage());
                            }

                        } else {
                            logger.error("--------Don`t support this account type.----------");
                            pinInputListener.onError(-1, "Don`t support this account type.");
                            return;
                        }

                    } else if ((keyManagement == KeyManagement.MKSK) && (algorithmMode == AlgorithmMode.SM4)) {
                        if (extParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
                            try {
                                startPinInput(50, extParams.getInputMinLen(), extParams.getInputMaxLen(),
                                        masterKeyIndex, cachedKeyName, timeOut, pinInputListener);
                            } catch (Exception e) {
                                pinInputListener.onError(-1, e.getMessage());
                            }

                        } else if (extParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {
                            try {
                                startPinInput(50, extParams.getInputMinLen(), extParams.getInputMaxLen(),
                                        masterKeyIndex, null, timeOut, pinInputListener);
                            } catch (Exception e) {
                                pinInputListener.onError(-1, e.getMessage());
                            }

                        } else {
                            logger.error("--------Don`t support this account type.----------");
                            pinInputListener.onError(-1, "Don`t support this account type.");
                            return;
                        }
                    } else {
                        throw new UnsupportedOperationException("Don`t support this key manage type or algorithm");
                    }
                } else if (model == PinpadModel.SP_OVERSEAS) {
                    // 设置密码范围
                    if (extParams != null && extParams.getPwdRange() != null) {
                        byte cmd[] = new byte[2];
                        byte data[], result[];
                        cmd[0] = (byte) 0x42;
                        cmd[1] = (byte) 0x48;
                        data = extParams.getPwdRange();
                        // The range is sent as a length byte followed by at most 12 bytes. A
                        // 15-byte range becomes 13 bytes: 0x0C, then its first 12 bytes.
                        int len = data.length > 12 ? 12 : data.length;
                        byte[] datax = new byte[len + 1];
                        datax[0] = (byte) len;
                        System.arraycopy(data, 0, datax, 1, len);

                        // timeOut is in seconds, and one extra second is allowed over the entry
                        // time, e.g. 30 gives 31000.
                        result = transport.sendAndReceive(cmd, datax, timeOut * 1000 + 1000, true);
                        logger.debug("startExternalPinInput: reqData=" + InnerUtils.hexString(datax));
                        // This exception is thrown on the background thread, so it leaves run()
                        // without any listener callback.
                        if ((result == null) || (result[0] == 0x15)) {
                            throw new DeviceRTException(-103, "set pwd range,res="
                                    + (result == null ? "null" : InnerUtils
                                    .hexString(result)));
                        }
                        logger.debug("set pwdrange ....." + (result == null ? "null" : ISOUtils.hexString(result)));
                        transport.clear();
                        // The reply to the range command is only logged. PIN entry goes ahead
                        // whether it reports success or failure.
                        if (Arrays.equals(new byte[]{result[0], result[1]}, new byte[]{0x42, 0x49})) {
                            if (Arrays.equals(new byte[]{result[3], result[4]}, new byte[]{0x30, 0x30})) {
                                logger.debug("set pwdrange succ");
                            } else {
                                logger.debug("set pwdrange fail..");
                            }
                        } else {
                            logger.debug("set pwdrange fail");
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // With no PAN, sixteen '0' characters are sent in its place.
                    if ((cachedKeyName == null) || ("".equals(cachedKeyName))) {
                        logger.debug("[startExternalPinInput]Don't have pan.");
                        cachedKeyName = "0000000000000000";
                    }
                    // PANs shorter than 13 characters are left-padded with zeros, e.g. "12345"
                    // becomes "0000000012345"; longer ones are sent unchanged. Long.parseLong
                    // throws on non-digit input, and that exception leaves run() without a
                    // listener callback.
                    if (cachedKeyName.length() < 13) {
                        long panlong = Long.parseLong(cachedKeyName);
                        cachedKeyName = String.format(Locale.CHINA, "%013d", panlong);
                        logger.debug("[startExternalPinInput] padding pan: " + cachedKeyName);
                    }

                    byte[] clearPan = cachedKeyName.getBytes();

                    byte[] cmd = new byte[]{0x33, 0x32};
                    byte[] data;
                    byte[] result;

                    byte[] firstLine = null;
                    byte[] secondLine = null;
                    byte[] thirdLine = null;
                    byte[] fourthLine = null;

                    try {
                        if (pinpadExtParams.getFirstLineMessage() != null) {
                            // Line texts are encoded as GB2312. If encoding throws, that line and
                            // any later ones stay null and are sent as empty fields between
                            // separators.
                            firstLine = pinpadExtParams.getFirstLineMessage().getBytes("GB2312");
                        }
                        if (pinpadExtParams.getSecondLineMessage() != null) {
                            secondLine = pinpadExtParams.getSecondLineMessage().getBytes("GB2312");
                        }
                        if (pinpadExtParams.getThirdLineMessage() != null) {
                            thirdLine = pinpadExtParams.getThirdLineMessage().getBytes("GB2312");
                        }
                        if (pinpadExtParams.getFourthLineMessage() != null) {
                            fourthLine = pinpadExtParams.getFourthLineMessage().getBytes("GB2312");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int lineMessageLength = 0;
                    if (firstLine != null) {
                        lineMessageLength = lineMessageLength + (firstLine).length;
                    }
                    if (secondLine != null) {
                        lineMessageLength = lineMessageLength + (secondLine).length;
                    }
                    if (thirdLine != null) {
                        lineMessageLength = lineMessageLength + (thirdLine).length;
                    }
                    if (fourthLine != null) {
                        lineMessageLength = lineMessageLength + (fourthLine).length;
                    }

                    // The body is 10 fixed bytes plus the PAN and four line texts, each text
                    // followed by 0x1C, so 14 bytes are added. With a 16-byte PAN and only a
                    // 9-byte first line the array is 39 bytes: the text sits at 26..34 and the
                    // separators at 35, 36, 37 and 38.
                    data = new byte[14 + clearPan.length + lineMessageLength];
                    // Only the low 8 bits of workingKeyIndex are sent.
                    data[0] = (byte) workingKeyIndex;

                    switch (keyManagement) {
                        case MKSK:
                        case IBM3624:
                            // 使用主密钥方式
                            data[1] = (byte) 0x00;
                            switch (algorithmMode) {
                                case SM4:
                                    data[1] = (byte) 0x03;
                                    break;
                                case AES:
                                    data[1] = (byte) 0x02;
                                    break;

                                case DES:
                                default:
                                    break;
                            }
                            break;
                        case DUKPT:
                            data[1] = (byte) 0x01;
                            break;
                        default:
                            logger.error("--------Don`t support this key manage type.---------");
                            // An unsupported key management type returns here, before anything is
                            // sent to the pinpad.
                            pinInputListener.onError(-1, "Don`t support this key manage type.");
                            return;
                    }
                    data[2] = 0x00;

                    logger.debug("[startExternalPinInput] clearPan：" + InnerUtils.hexString(clearPan));
                    System.arraycopy(clearPan, 0, data, 3, clearPan.length);
                    data[3 + clearPan.length] = 0x1C;

                    data[4 + clearPan.length] = 0x01;
                    data[5 + clearPan.length] = 0x00;
                    /*
                     * 最大输入
                     */
                    data[6 + clearPan.length] = (byte) extParams.getInputMaxLen();
                    data[7 + clearPan.length] = 0x00;
                    logger.debug("[startExternalPinInput] timeOut：" + timeOut);
                    // Only the low 8 bits of timeOut are sent.
                    data[8 + clearPan.length] = (byte) timeOut;
                    switch (algorithmMode) {
                        case SM4:
                            if (keyManagement.equals(KeyManagement.IBM3624)) {
                                data[9 + clearPan.length] = 0x08;
                            } else {
                                data[9 + clearPan.length] = 0x06;
                            }
                            break;
                        case AES:
                        case DES:
                        default:
                            if (keyManagement.equals(KeyManagement.IBM3624)) {
                                data[9 + clearPan.length] = 0x07;
                            } else {
                                data[9 + clearPan.length] = 0x00;
                            }
                            break;
                    }

                    int lineIndex = 0;
                    if (firstLine != null) {
                        System.arraycopy(firstLine, 0, data, 10 + clearPan.length, firstLine.length);
                        lineIndex += firstLine.length;
                    }
                    data[10 + clearPan.length + lineIndex] = 0x1C;
                    int secondLineIndex = 0;
                    if (secondLine != null) {
                        System.arraycopy(secondLine, 0, data, 11 + clearPan.length + lineIndex, secondLine.length);
                        secondLineIndex += secondLine.length;
                    }
                    data[11 + clearPan.length + lineIndex + secondLineIndex] = 0x1C;

                    int thirdIndex = 0;
                    if (thirdLine != null) {
                        System.arraycopy(thirdLine, 0, data, 12 + clearPan.length + lineIndex + secondLineIndex, thirdLine.length);
                        thirdIndex += thirdLine.length;
                    }
                    data[12 + clearPan.length + lineIndex + secondLineIndex + thirdIndex] = 0x1C;

                    int fourIndex = 0;
                    if (fourthLine != null) {
                        System.arraycopy(fourthLine, 0, data, 13 + clearPan.length + lineIndex + secondLineIndex + thirdIndex, fourthLine.length);
                        fourIndex = fourthLine.length;
                    }
                    data[13 + clearPan.length + lineIndex + secondLineIndex + thirdIndex + fourIndex] = 0x1C;


                    // 需要按键事件时，输入过程中轮询查询按键是否按下
                    PinpadExtParams pinpadParams = pinpadExtParams;
                    if (pinpadParams != null && pinpadParams.isKeyPress()) {
                        try {
                            transport.send(cmd, data);
                            int limit = 0;
                            byte[] respCode0 = new byte[1];
                            // Up to 20 reads are made for the single acknowledgement byte 6 before
                            // key polling starts. Anything else ends the flow with onError.
                            do {
                                limit++;
                                transport.read(respCode0, respCode0.length, 2000);
                                TimeUnit.MILLISECONDS.sleep(100);
                            } while (respCode0[0] != 6 && limit != 20);
                            if (respCode0[0] != 6) {
                                pinInputListener.onError(-1, "Input pin failure,res1=" + ISOUtils.hexString(respCode0));
                                return;
                            }
                            boolean flag = true;
                            do {
                                // 发送查询按键按下
                                cmd = new byte[]{0x36, 0x67};
                                data = new byte[1];
                                data[0] = 0x03;
                                transport.send(cmd, data);
                                respCode0 = new byte[1];
                                limit = 0;
                                // Each poll allows up to timeOut / 2 reads, and reaching that
                                // count without a 6 is reported as a timeout. With timeOut below 2
                                // the bound is 0, which limit never equals, so the wait ends only
                                // when 6 arrives.
                                do {
                                    limit++;
                                    transport.read(respCode0, respCode0.length, 2000);
                                    TimeUnit.MILLISECONDS.sleep(100);
                                } while (respCode0[0] != 6 && limit != timeOut / 2);
                                if (respCode0[0] != 6) {
                                    if (limit == timeOut / 2) {
                                        logger.debug("onTimeout");
                                        pinInputListener.onTimeout();
                                        return;
                                    }
                                    pinInputListener.onError(-1, "Input pin failure,res2=" + ISOUtils.hexString(respCode0));
                                    return;
                                }
                                byte[] respCode1 = new byte[25];
                                transport.read(respCode1, respCode1.length, 3000);
                                // When the acknowledgement byte 6 arrives in front of the reply,
                                // the reply is shifted left by one and one more byte is read. This
                                // keeps respCode1 at 25 bytes with the reply starting at offset 0.
                                if (respCode1[0] == 6) {
                                    // 先返回6再返回结果的情况：去掉首字节并补读最后一个字节
                                    logger.debug("respCode0: " + ISOUtils.hexString(respCode1));
                                    byte[] realrespCode1 = new byte[25];
                                    System.arraycopy(respCode1, 1, realrespCode1, 0, respCode1.length - 1);
                                    byte[] lastByte = new byte[1];
                                    transport.read(lastByte, lastByte.length, 3000);
                                    System.arraycopy(lastByte, 0, realrespCode1, realrespCode1.length - 1, lastByte.length);
                                    respCode1 = realrespCode1;
                                }
                                logger.debug("respCode1: " + ISOUtils.hexString(respCode1));
                                // A 0x15 reply skips the key-code checks and sends the next poll.
                                if (respCode1[0] == 0x15) {
                                    continue;
                                }
                                if (!Arrays.equals(new byte[]{respCode1[3], respCode1[4]}, new byte[]{0x36, 0x68})) {
                                    pinInputListener.onError(-1, "Input pin failure,res3=" + ISOUtils.hexString(respCode1));
                                    return;
                                }
                                if (respCode1.length < 8) {
                                    pinInputListener.onError(-1, "Input pin failure,res3=" + ISOUtils.hexString(respCode1));
                                    return;
                                }
                                // Byte 7 carries the key code. Backspace and key-press codes go to
                                // the listener, 0x0D, 0x1B and 0x70 end polling so the final reply
                                // is read, and any other code is ignored.
                                switch (respCode1[7]) {
                                    case 0x08:
                                        logger.debug("onBackspace");
                                        pinInputListener.onBackspace();
                                        break;
                                    case 0x2A:
                                        logger.debug("onKeyPress");
                                        pinInputListener.onKeyPress();
                                        break;
                                    case 0x0D:
                                    case 0x1B:
                                        flag = false;
                                        break;
                                    case 0x70:
                                        flag = false;
                                        break;
                                    default:
                                        break;
                                }
                                TimeUnit.MILLISECONDS.sleep(50);
                            } while (flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                            pinInputListener.onError(-1, "Input pin failure, " + e.getMessage());
                            return;
                        }
                        // After key polling ends, the final reply is read here. Dropping its first
                        // three bytes leaves a 29-byte result that the checks below read at the
                        // same offsets as a sendAndReceive reply.
                        byte[] tem_id_key = new byte[32];
                        result = new byte[tem_id_key.length - 3];
                        transport.read(tem_id_key, tem_id_key.length, 100);
                        System.arraycopy(tem_id_key, 3, result, 0, tem_id_key.length - 3);
                        logger.debug("respCode2: " + ISOUtils.hexString(result));
                    } else {
                        result = transport.sendAndReceive(cmd, data, timeOut * 1000 + 1000, true);
                    }
                    if ((result == null) || (result[0] == 0x15)) {
                        logger.error("Input pin failure,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                        pinInputListener.onError(-1, "Input pin failure,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                        return;
                    }
                    transport.clear();
                    // A reply is accepted only with header 0x33 0x33 and the ASCII status "00" at
                    // offsets 3 and 4. Any other header goes to onError with code -103.
                    if (Arrays.equals(new byte[]{result[0], result[1]}, new byte[]{0x33, 0x33})) {
                        if (Arrays.equals(new byte[]{result[3], result[4]}, new byte[]{0x30, 0x30})) {

                            byte pinLen;
                            byte[] pinBlock;
                            byte[] ksn = null;
                            logger.debug("[startExternalPinInput] Input pin successful，key value" + result[5]);
                            // Byte 5 holds the terminating key. 0x36 means cancel, and 0x30 with a
                            // PIN length of 0 means confirm with no PIN, reported as onFinish with
                            // an empty block and no KSN.
                            if (Arrays.equals(new byte[]{result[5]}, new byte[]{0x36})) {
                                // 按下cancel键值为0x36
                                logger.info("[startExternalPinInput] Press cancel key");
                                pinInputListener.onCancel();
                                return;

                            } else if (Arrays.equals(new byte[]{result[5]}, new byte[]{0x30})
                                    && result[6] == 0) {
                                // 按下confirm键值为0x30,密码长度字节为0x00
                                logger.debug("[startExternalPinInput] Press confirmation key");
                                pinInputListener.onFinish(0, new byte[0], null);
                                return;

                            }

                            pinLen = result[6];
                            logger.debug("[startExternalPinInput] Password length:" + pinLen);

                            // The PIN block starts at offset 7 and is 16 bytes for SM4, 8
                            // otherwise. For DUKPT the 10-byte KSN follows at once, so a DES DUKPT
                            // reply carries the block at 7..14 and the KSN at 15..24.
                            pinBlock = new byte[algorithmMode == AlgorithmMode.SM4 ? 16 : 8];
                            if (pinLen > 0) {
                                System.arraycopy(result, 7, pinBlock, 0, pinBlock.length);
                                logger.debug("[startExternalPinInput] Get pin，response" + InnerUtils.hexString(pinBlock));

                            } else {
                                pinBlock = new byte[0];
                            }

                            if (keyManagement == KeyManagement.DUKPT) {
                                ksn = new byte[10];
                                System.arraycopy(result, pinBlock.length + 7, ksn, 0, 10);
                            }

                            // The listener receives the block length, not the PIN length byte read
                            // from offset 6.
                            pinInputListener.onFinish(pinBlock.length, pinBlock, ksn);

                        } else {
                            logger.error("[startExternalPinInput] Input pin failure");
                            String errorInfo;
                            // The two status bytes are read as ASCII characters. "01" becomes
                            // onTimeout and "04" becomes onCancel; every other code goes to
                            // onError with -103.
                            String errorCode = new String(new byte[]{result[3], result[4]});
                            if ("02".equals(errorCode)) {
                                errorInfo = "General error";
                            } else if ("04".equals(errorCode)) {
                                pinInputListener.onCancel();
                                return;
                            } else if ("42".equals(errorCode)) {
                                errorInfo = " Bad Key Tag";
                            } else if ("43".equals(errorCode)) {
                                errorInfo = "Bad Key Index";
                            } else if ("01".equals(errorCode)) {
                                pinInputListener.onTimeout();
                                return;
                            } else {
                                errorInfo = "Error";
                            }
                            logger.error("[startExternalPinInput] Input pin failure,errorInfo:" + errorInfo);
                            pinInputListener.onError(-103, errorInfo);
                        }
                    } else {
                        logger.error("[startExternalPinInput] input pin  failed,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                        pinInputListener.onError(-103, "input pin  failed,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                    }
                }

            }
        });
        // The method returns at once, and every outcome is reported only through the listener,
        // from the new thread.
        thread.start();
    }
}
