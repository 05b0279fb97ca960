/*
 * Builds byte commands for an external PIN pad and sends them through one shared PinpadTransport,
 * branching on the model field between SP and SP_OVERSEAS. SP commands go out with sendCommand and
 * are then polled with exchange: a last reply byte of 0xAA means success, while 0x02 leads to a
 * length read and a query whose trailing bytes pass through transport.decodeData. SP working keys
 * are kept in a KeyFileStore per master-key index and pushed to the pad when needed, with the
 * loaded* fields caching the last push. SP_OVERSEAS replies are checked for an expected tag and
 * the answer code "00".
 */
package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.newland.ndk.NdkApiManager;
import com.newland.ndk.h.ST_SEC_RSA_KEY;
import com.newland.sdk.me.utils.PropertiesUtils;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MacExtParams;
import com.newland.sdk.module.externalPin.MessageExtParams;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.font.FontUtils;
import com.newland.sdk.module.pin.AccountInputType;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.MacResult;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.TusnData;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ModuleType;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractModule;
import com.newland.sdk.mtypex.ModuleManager;
import com.newland.sdk.utils.ISOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述:外置密码键盘模块
 * <p>
 * pin外接协议的接口实现类
 * <p>
 * External pinpad module whose behaviour depends on model. SP activates working keys and chains
 * MACs over 240-byte segments. SP_OVERSEAS sends tagged, possibly split commands through
 * transport. With any other model, calcMac returns null, calculateTrackData throws and
 * cancelPinInput does nothing.
 * <p>
 * External pinpad module: shows messages on the pinpad and runs the PIN entry flow
 * on a background thread.
 */
public class ExternalPinInput extends AbstractModule implements ExtPinpadModule {
    /**
     * Initial value of calcMode. calcMac2 with algorithm 5 takes its chained-block path when
     * calcMode is 0 and its XOR-then-encrypt-halves path when it is 1. When calcMode is 1, calcMac
     * also sends every SP request to calcMac2 instead of letting the pad compute the MAC itself.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_TWO = 2;
    private static final int STATE_IDLE = 0;
    private static final byte TYPE_CODE_TWO = 2;
    private static final byte TYPE_CODE_THREE = 3;
    /**
     * Overseas replies whose first byte equals this value count as failures before the reply tag
     * is examined. Depending on the method, that failure is thrown as DeviceRTException, returned
     * as false or null, or passed to the listener's onError.
     */
    private static final byte ERROR_ANSWER_CODE = 21;
    /**
     * Largest hex-text slice that encrypt sends to the overseas pad in one request. 7968
     * characters are 3984 data bytes, the same segment size that decrypt writes as 3984 * 2. A
     * 10000-byte input becomes 20000 hex characters, sent as two full slices and one
     * 4064-character (2032-byte) remainder.
     */
    private static final int MAX_REQUEST_HEX_CHARS = 7968;
    private static final byte MIN_PIN_LENGTH = 6;
    private static final int STATE_DONE = 2;
    private static final int STATE_ERROR = 3;
    private static final String parameterFilePath = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    /**
     * Overseas calcMac splits data longer than this into 1024-byte packets, each framed with 8
     * extra bytes. Data of exactly 1024 bytes or fewer still goes out as one packet with the
     * single-packet flag.
     */
    private static final int BUFFER_BLOCK_SIZE = 1024;
    /**
     * Default KEK index for master-key loads when no LoadMKExtParams is given, the starting value
     * of activeKeySlot, the fixed third byte of the loadIPEK request, and the number of the first
     * line that showMessage writes on the SP pad.
     */
    private static final int DEFAULT_INDEX = 1;
    private static final int STATE_BUSY = 1;
    /**
     * Working-key slot used for SP PIN, track and data-encryption keys; activeAndLoadWK loads the
     * TRACK key from the file only when asked for this slot. It is static, so every instance of
     * the class shares the same value.
     */
    private static int defaultKeyIndex = 0;// 缺省主密钥号
    /**
     * Slot that SP MAC keys are loaded into and activated from: loadWorkingKey pushes MAC keys
     * here, and calcMac and calcMac2 activate and use it. With both statics at their initial
     * values, a MAC key sits in slot 1 and the track or PIN key in slot 0, so loading one does not
     * overwrite the other.
     */
    private static int activeKeySlot = DEFAULT_INDEX;
    /**
     * Written by startExternalPinInput; the PIN-entry thread reads the same-named field of its own
     * Runnable rather than this one.
     */
    private PinpadExtParams extParams;
    /**
     * Android context handed to KeyFileStore in readWorkingKey and writeKeyRecord, and to
     * FontUtils in the string form of showMessage. The one-argument constructor leaves it null, so
     * SP key-file work and the rendered message require an instance built with a Context.
     */
    private Context context;
    /**
     * 日志打印对象
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");// 日志打印
    /**
     * loadedKeySlot, loadedMasterKeyIndex, workingKeyType, loadedKey and loadedDesMode together
     * describe the last non-MAC key that loadWorkingKey2 pushed. When a new request matches all
     * five, no command is sent. Setting them to -1 and null, as init, startPinInput, decrypt and
     * the key loaders do, forces the next load to reach the pad.
     */
    private int loadedKeySlot;
    private int loadedMasterKeyIndex;
    private WorkingKeyType workingKeyType;
    private byte[] loadedKey;// 已装载的工作密钥
    private String pan;
    /**
     * Starts as SP but is replaced by the transport's model in both constructors and again in
     * init; the public methods branch on it to choose between the SP command set and the tagged
     * SP_OVERSEAS commands.
     */
    private PinpadModel model = PinpadModel.SP;// 密码键盘型号
    /**
     * Filled lazily by getVersion from getInfo("VERSION"). A null or empty value is fetched again
     * on the next call, so a failed read is retried instead of being cached.
     */
    private String pinpadVersion;// 缓存的密码键盘版本信息
    /**
     * Selects the algorithm-5 path in calcMac2 and, when 1, makes calcMac route every SP request
     * there. It is set only in the constructors.
     */
    private int calcMode;
    /**
     * -1 means no key is cached; loadWorkingKey2 compares the requested mode against this value
     * before deciding whether a send is needed.
     */
    private int loadedDesMode = -1;// 主密钥活动号
    /**
     * Shared transport from PinpadTransport.getInstance; every pad command in this class goes
     * through it, either as sendCommand, exchange, send or read.
     */
    private PinpadTransport transport;// 接口类
    /**
     * Parameters from the last init call; isRestructureCommand reads them and answers true while
     * they are null.
     */
    private PinpadInitExtParams initParams;//密码键盘初始化参数

    /**
     * Creates the module without a Context, passing null to PinpadTransport.getInstance. The key
     * cache and calcMode start empty, and the model is read from the transport once it exists.
     */
    public ExternalPinInput(ModuleManager moduleManger) {
        super(moduleManger);
        this.loadedKeySlot = -1;
        this.loadedMasterKeyIndex = -1;
        this.workingKeyType = null;
        this.calcMode = MODE_NONE;
        this.transport = PinpadTransport.getInstance(moduleManger, null);
        this.model = this.transport.getPinpadModel();
    }

    /**
     * Same setup as the one-argument constructor, but keeps the Context for the key file and font
     * rendering and passes it to the transport as well.
     */
    public ExternalPinInput(ModuleManager moduleManger, Context context) {
        super(moduleManger);
        this.loadedKeySlot = -1;
        this.loadedMasterKeyIndex = -1;
        this.workingKeyType = null;
        this.calcMode = MODE_NONE;

        this.context = context;
        this.transport = PinpadTransport.getInstance(moduleManger, context);
        this.model = this.transport.getPinpadModel();
    }

    // XOR of the bytes data[from] up to data[to], both included.
    private static final byte xorChecksum(byte[] data, int from, int to) {
        // Seeds the result with data[from] and XORs in each later byte up to and including to. For
        // {0x36, 0x01, 0xAA} over 0..2 the steps are 0x36, 0x37, then 0x9D. When from equals to,
        // that single byte is returned. encryptProtocol runs it over the command, subcommand and
        // payload of its frame.
        byte checksum = data[from];

        while (++from <= to) {
            checksum = (byte) (checksum ^ data[from]);
        }

        return checksum;
    }

    // Compares firmware versions such as "V3.2.9" and "V3.2.18" number by number.
    private static int compareVersion(String a, String b) {
        // Leading non-digits are dropped and the rest is split on any run of non-digits, so
        // "V3.2.9" gives {3, 2, 9}. A part missing from the shorter version counts as 0, so "V3.2"
        // equals "V3.2.0". The result is the sign from Long.compare: negative when a is older than
        // b, positive when newer.
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // For "V3.2.9" against "V3.2.18" the first two parts tie and the third gives
            // Long.compare(9, 18) = -1, whereas a plain string comparison would rank "9" after
            // "18".
            int d = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    // Cuts the text to at most 16 display columns; characters wider than 8 bits take two columns.
    private CodedText splitByCharWidth(String content) {
        // width counts display columns used so far and index counts characters taken. For fifteen
        // ASCII letters followed by a CJK character, the loop refuses the CJK character at width
        // 15 and returns the 15 letters with width 15; sixteen ASCII letters are all taken with
        // width 16.
        char[] ch = content.toCharArray();
        int width = 0;
        int index = 0;

        for (int i = 0; i < ch.length; ++i) {
            // A char whose binary form is longer than 8 digits has a value of 256 or more; such
            // characters take two columns, all others one.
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

        // index is the count of characters accepted, so the text is always a prefix of the input;
        // the width stored with it is what showMessage sends as that line's length byte.
        String text = content.substring(0, index);
        return new CodedText(text, width);
    }

    private CipherResult encryptWithCbc(int desMode, int groupNo, int serialNo, byte[] data, @Nullable CipherExtParams cipherExtParams) {
        // Used by encrypt for SM4 CBC when the firmware is V3.2.18 or later. The key is activated
        // and loaded for defaultKeyIndex rather than the caller's serialNo, and each piece goes to
        // encryptProtocol with mode 50 and the current IV in front of it.
        if (!this.activeAndLoadWK(desMode, groupNo, defaultKeyIndex)) {
            this.logger.error("[encryptSm4WithCBC] activeAndLoadWK failed");
            return null;
        } else {
            // formatData is used here only to reject input it cannot format; the pieces below are
            // cut from the raw data with zero padding instead of from its formatted form.
            byte[] tempDatabytes = this.transport.formatData(data);
            String strData = tempDatabytes == null ? null : InnerUtils.hexString(this.transport.formatData(data));
            if (strData == null) {
                return null;
            } else {
                // encrypt fills in a default IV before calling, so getCbcInit is expected to
                // return a non-null array here; its length also sets the size of the IV part of
                // each request.
                byte[] tmpCbcinit = cipherExtParams.getCbcInit();
                int chunkSize = 4000;
                // Rounds the length up to whole 16-byte blocks: 33 bytes become 48, 32 stay 32,
                // and 1 becomes 16.
                int paddedLen = (data.length + 16 - 1) / 16 * 16;
                // Number of full 4000-byte pieces and the size of the last one. A padded length of
                // 9008 gives sendLen 2 and lastLen 1008; a padded length under 4000 gives sendLen
                // 0 and takes the single-request branch below.
                int sendLen = paddedLen / chunkSize;
                int lastLen = paddedLen % chunkSize;
                this.logger.debug("" + sendLen);
                long startTime = System.currentTimeMillis();
                long endTime;
                if (sendLen >= 1) {
                    // Sent in 4000-byte chunks; the last 16 cipher bytes of a chunk are the next chunk's IV.
                    byte[] oneBlock = new byte[tmpCbcinit.length + chunkSize];
                    byte[] newData = new byte[paddedLen];
                    byte[] retData = new byte[paddedLen];
                    Arrays.fill(newData, (byte) 0);
                    // newData is the zero-padded copy that pieces are cut from; its tail beyond
                    // data.length stays zero up to the padded length.
                    System.arraycopy(data, 0, newData, 0, data.length);

                    int i;
                    for (i = 0; i < sendLen; ++i) {
                        this.logger.debug("" + i + "1");
                        System.arraycopy(tmpCbcinit, 0, oneBlock, 0, tmpCbcinit.length);
                        System.arraycopy(newData, i * chunkSize, oneBlock, tmpCbcinit.length, chunkSize);
                        // encryptProtocol strips the frame and returns just the data field; its
                        // first chunkSize bytes are copied into retData at this piece's offset.
                        byte[] encryData = this.encryptProtocol(50, groupNo, defaultKeyIndex, oneBlock);
                        System.arraycopy(encryData, 0, retData, i * chunkSize, chunkSize);
                        tmpCbcinit = new byte[16];
                        System.arraycopy(encryData, encryData.length - 16, tmpCbcinit, 0, 16);
                        this.logger.debug("" + ISOUtils.hexString(tmpCbcinit));
                    }

                    // A leftover piece shorter than 4000 bytes goes out last, with the IV taken
                    // from the previous piece; with lastLen 0 the loop output is already complete.
                    if (lastLen != 0) {
                        this.logger.debug("" + i);
                        oneBlock = new byte[tmpCbcinit.length + lastLen];
                        System.arraycopy(tmpCbcinit, 0, oneBlock, 0, tmpCbcinit.length);
                        System.arraycopy(newData, sendLen * chunkSize, oneBlock, tmpCbcinit.length, lastLen);
                        System.arraycopy(this.encryptProtocol(50, groupNo, defaultKeyIndex, oneBlock), 0, retData, sendLen * chunkSize, lastLen);
                    }

                    endTime = System.currentTimeMillis();
                    this.logger.debug("" + (endTime - startTime) + "" + ISOUtils.hexString(retData));
                    return new CipherResult(retData, null);
                } else {
                    // Short input goes out in one request: the IV, then the data, then zeros up to
                    // the padded length. The pad's reply is returned as it stands.
                    byte[] vector = new byte[paddedLen + tmpCbcinit.length];
                    Arrays.fill(vector, (byte) 0);
                    System.arraycopy(tmpCbcinit, 0, vector, 0, tmpCbcinit.length);
                    System.arraycopy(data, 0, vector, tmpCbcinit.length, data.length);
                    byte[] encrypted = this.encryptProtocol(50, groupNo, defaultKeyIndex, vector);
                    endTime = System.currentTimeMillis();
                    this.logger.debug("" + (endTime - startTime) + "" + ISOUtils.hexString(encrypted));
                    return new CipherResult(encrypted, null);
                }
            }
        }
    }

    private String readWorkingKey(int masterKeyIndex, String wkType) {
        // Each call opens the KeyFileStore and reads every record, so it needs a Context and costs
        // a file read. Records are keyed by the master-key index written in decimal, e.g. "3" for
        // index 3.
        this.logger.debug("[keyFileRead] masterKeyIndex" + masterKeyIndex + "wkType:" + wkType + "context:" + this.context.getPackageName());
        KeyFileStore store = new KeyFileStore(this.context);
        final Map<String, KeyRecord> map = store.readRecords();
        KeyRecord record = map.get(String.valueOf(masterKeyIndex));
        // No record for the index gives null, which callers treat the same as an empty key and
        // report as a missing working key.
        if (record == null) {
            return null;
        } else {
            // Only the PIN, TRACK and DATAENCRY types and their _SM4 forms are mapped here; any
            // other type name, MAC and MAC_SM4 included, returns null even though writeKeyRecord
            // stores those.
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
        // A null parameter is replaced by new PinpadExtParams(0, 6) before its minimum and maximum
        // lengths are read for setPinLength.
        if (pinpadExtParams == null) {
            pinpadExtParams = new PinpadExtParams(0, 6);
        }

        // Only the SP model supports plain PIN entry; any other model throws before a command is
        // sent. A failed length setting is reported through onError without starting the entry.
        if (this.model != PinpadModel.SP) {
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        } else if (!this.setPinLength(pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen())) {
            this.logger.error("[startExternalPlainPinInput]Set pin length failure");
            listener.onError(-1, "Set pin length failure.");
        } else {
            byte[] startOrder = new byte[]{};
            // The start command waits waitTime * 1000 + 1000 ms, one second beyond the caller's
            // timeout: 30 seconds gives 31000 ms.
            if (this.transport.sendCommand(null, startOrder, waitTime * 1000 + 1000, true) == null) {
                listener.onError(-1, "Serial port communication failure");
            } else {
                try {
                    // The last byte of the polled reply decides the outcome: (byte) 0xAA, written
                    // -86 here, means the entry completed and the PIN can be fetched; 0x55 means
                    // the cancel key; 0 means cancelPinInput interrupted it; anything else is
                    // reported as a failure.
                    byte[] res = this.transport.exchange(new byte[0], waitTime * 1000 + 1000);
                    byte[] tempByte = new byte[1];
                    tempByte[0] = res[res.length - 1];
                    byte[] compByte = new byte[]{-86};
                    if (Arrays.equals(tempByte, compByte)) {
                        startOrder = new byte[]{};
                        // Second command of the fetch, with a shorter 2000 ms wait; its polled
                        // reply must end in 0x02 before the length can be read.
                        if (this.transport.sendCommand(null, startOrder, 2000, true) == null) {
                            listener.onError(-1, "Serial port communication failure");
                            return;
                        }

                        // toTwoBytes(5000) supplies the two bytes that sit in positions 2 and 3 of
                        // the read query built below.
                        byte[] instcu = PinpadTransport.toTwoBytes(5000);
                        byte[] sres = this.transport.exchange(new byte[0], 2000);
                        tempByte = new byte[1];
                        tempByte[0] = sres[sres.length - 1];
                        compByte = new byte[]{2};
                        if (Arrays.equals(tempByte, compByte)) {
                            res = this.transport.exchange(new byte[0], 2000);
                            // The last byte of this reply is the length of the stored result; the
                            // query asks for that many bytes, and they are copied from the end of
                            // the query reply.
                            byte pinLength = res[res.length - 1];
                            this.logger.debug("[startExternalPlainPinInput]Password length:" + pinLength);
                            byte[] btLen = PinpadTransport.toTwoBytes(pinLength);
                            byte[] query = new byte[]{-64, 2, instcu[0], instcu[1], btLen[0], btLen[1]};
                            byte[] result = this.transport.exchange(query, 2000);
                            this.logger.debug("[startExternalPlainPinInput]Get plain pin ，result:" + (result == null ? "null" : "******"));
                            byte[] lastResult = new byte[pinLength];
                            System.arraycopy(result, result.length - pinLength, lastResult, 0, pinLength);
                            // The length reported to the listener is half the fetched length, e.g.
                            // 12 fetched bytes report 6, while the bytes themselves are passed as
                            // decodeData returns them.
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
                    // fillInStackTrace returns the same exception object, so this instanceof tests
                    // the caught exception's own class. A timeout resets the pad and calls
                    // onTimeout; any other failure resets it and calls onError with the message.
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

    /**
     * Verifies a freshly loaded MAC key by encrypting an all-zero block and comparing the hex
     * result with the expected check value as a prefix. DES uses 8 zero bytes and mode 49, SM4
     * uses 16 zero bytes and mode 50, and AES or any other mode returns false. A check value
     * "A1B2C3" matches a result beginning "A1B2C3".
     */
    private boolean checkMacKcv(int nGroupNo, int nKeySerialNo, AlgorithmMode mode, String kcv) {
        byte[] res;
        byte[] plain;
        // activeAndLoadWK loads a key from the file only for defaultKeyIndex or 199; for the MAC
        // slot it just activates, so the key that loadWorkingKey2 has just sent is the one tested.
        if (this.activeAndLoadWK(mode == AlgorithmMode.SM4 ? 50 : 49, nGroupNo, nKeySerialNo)) {
            if (mode == AlgorithmMode.DES) {
                plain = ISOUtils.hex2byte("0000000000000000");
                res = this.desEncrypt(49, nGroupNo, nKeySerialNo, plain);
                this.logger.debug("" + (res == null ? "" : ISOUtils.hexString(res)) + "" + kcv);
                if (res != null) {
                    String kcvResult = ISOUtils.hexString(res);
                    // Both strings come from ISOUtils.hexString, so their letter case matches. An
                    // empty check value would match any result, which loadWorkingKey avoids by
                    // calling this only when checkData has bytes.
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

    private boolean writeKeyRecord(int masterKeyIndex, String wkType, String wk) {
        // Read-modify-write of the whole key file: all records are read, one field of one record
        // is set, and the full map is written back; the return value is the result of
        // writeRecords.
        this.logger.debug("[keyFileWriter] masterKeyIndex:" + masterKeyIndex + ";wkType:" + wkType + ";data" + wk);
        KeyFileStore store = new KeyFileStore(this.context);
        Map<String, KeyRecord> map = store.readRecords();
        KeyRecord record = map.get(String.valueOf(masterKeyIndex));
        // A missing record is created on first write, so the first key stored for an index also
        // creates its record.
        if (record == null) {
            record = new KeyRecord();
        }

        // An unrecognised type name sets no key field, but the record is still stamped with its
        // index and written back.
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

        // The index is stored both inside the record and as the map key, each as the decimal
        // string of masterKeyIndex, which is how readWorkingKey finds it again.
        record.setKeyIndex(String.valueOf(masterKeyIndex));
        map.put(String.valueOf(masterKeyIndex), record);
        return store.writeRecords(map);
    }

    private boolean loadMasterKeyByMk(AlgorithmMode algorithmMode, byte[] masterKey, int masterKeyIndex, int kekIndex) {
        // Loads a master key that arrives encrypted under a KEK. Indexes outside 0 to 167 throw
        // DeviceInvokeException rather than returning false, and AES throws too; DES and SM4
        // continue to the load.
        if (masterKeyIndex >= 0 && masterKeyIndex <= 167) {
            if (algorithmMode == AlgorithmMode.AES) {
                throw new DeviceInvokeException("unsupport AES algorithm mode");
            } else {
                // The slot is cleared first, then activated with type 50 for SM4 or 49 for DES in
                // working slot 0, and only then is the encrypted key sent; either earlier step
                // failing returns false with nothing loaded.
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
                        // Fixed 16-byte check value of ASCII '8' characters, encoded by the
                        // transport just as the key is; loadMasterKey2 sends the same value.
                        byte[] CheckValue = new byte[]{'8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8'};
                        byte[] temp_CheckValue = this.transport.encodeData(CheckValue, CheckValue.length);
                        byte[] temp_MK = this.transport.encodeData(masterKey, masterKey.length);
                        // Sized as 4 header bytes, 32 for the encoded check value, twice the key
                        // length for the encoded key, and 2 trailer bytes: a 16-byte key gives 70.
                        byte[] request = new byte[(masterKey.length * 2 + 4 + 32 + 2)];
                        request[0] = 27;
                        request[1] = 109;
                        // Byte 2 carries the KEK index and byte 3 the target master-key slot; both
                        // are cast to a single byte.
                        request[2] = (byte) kekIndex;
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
                            // Only a last byte of 0xAA, which is -86 as a signed byte, counts as
                            // success; otherwise the full reply is logged and false returned.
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
                byte[] query = new byte[]{-64, 2, 0, 60, btLen[0], btLen[1]};
                byte[] result = this.transport.exchange(query, 2000);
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

    private byte[] encryptOverseas(int wKIndex, byte[] input, byte[] ivData, boolean isEncrypt) {
        // Builds the overseas MKSK cipher request: key index, a mode byte, a two-byte length, the
        // data, a flag byte, a zero byte, then the IV if one is given. The mode byte is 1 for
        // encrypt with IV, 2 for encrypt without, 3 for decrypt with IV and 4 for decrypt without.
        byte[] temp = new byte[]{'8', '0'};
        // Six fixed bytes plus data plus IV: 16 data bytes with an 8-byte IV make a 30-byte
        // request, and without the IV 22 bytes.
        byte[] request = new byte[ivData != null ? 6 + input.length + ivData.length : 6 + input.length];
        request[0] = (byte) wKIndex;
        if (isEncrypt) {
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

        byte[] dataLen = InnerUtils.intToBytes(input.length, 2, true);
        System.arraycopy(dataLen, 0, request, 2, dataLen.length);
        System.arraycopy(input, 0, request, 4, input.length);
        // The flag byte right after the data is 1 when there is no IV and 0 when one follows it.
        if (ivData == null) {
            request[4 + input.length] = 1;
        } else {
            request[4 + input.length] = 0;
        }

        request[4 + input.length + 1] = 0;
        if (ivData != null) {
            System.arraycopy(ivData, 0, request, 4 + input.length + 2, ivData.length);
        }

        // Waits up to 4000 ms, twice the 2000 ms used by most commands here, for the reply to tag
        // "80".
        byte[] res = this.transport.sendCommand(temp, request, 4000, true);
        if (res != null && res[0] != ERROR_ANSWER_CODE) {
            this.transport.clearBuffer();
            byte[] lastResult = new byte[]{res[0], res[1]};
            byte[] compareResult = new byte[]{};
            if (!Arrays.equals(lastResult, compareResult)) {
                throw new DeviceRTException(-103, "Encrypt data failure,res=" + (res == null ? "null" : InnerUtils.hexString(res)));
            } else {
                // On the success path the two-character answer code sits at bytes 4-5, a two-byte
                // result length at 6-7, and the result itself from byte 8.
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
                    // Known answer codes are turned into readable text for the exception message;
                    // an unknown code falls back to "Error".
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
        // Activates the requested slot, loads a key for it from the key file when the slot is one
        // that has a file key, and activates again. Slot 199 picks the DATAENCRY record, which
        // goes into defaultKeyIndex on the pad; slot defaultKeyIndex gets the TRACK record; any
        // other slot is only activated. Mode 49 reads the DES record, any other mode the SM4 one.
        this.logger.debug("[activeAndLoadWK] desMode:" + desMode + ";nGroupNo:" + nGroupNo + ";nSerialNo:" + nSerialNo);
        // This first activation's result is ignored; it selects the master key before
        // loadWorkingKey2 sends anything, and modes other than 49 and 50 skip it.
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

            // A missing or empty DATAENCRY record fails the call with no further command. The
            // key's hex text is turned into bytes and loaded with type TRACK, so it shares the
            // load cache with the track key.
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

        // The closing activation decides the return value. Because loadWorkingKey2 may skip
        // sending when its cache matches, this call re-selects the key even when nothing new was
        // loaded.
        return this.activeWorkingKey(desMode, nGroupNo, nSerialNo == 199 ? defaultKeyIndex : nSerialNo);
    }

    private byte[] encryptDukpt(int dukptIndex, byte[] input, byte[] cbcInit, boolean isEncrypt) {
        // Same shape as encryptOverseas but for DUKPT keys under tag 0x37 0x65: key index, a fixed
        // 0x04, the mode byte (1 encrypt with IV, 2 encrypt without, 3 decrypt with IV, 4 decrypt
        // without), a two-byte length, data, then the IV. There is no flag or zero byte, so 16
        // bytes with an 8-byte IV make 29.
        logger.debug("[encryptDukptOverseas] dukptIndex:" + dukptIndex + ";input length:" +
            (input == null?null:input.length) + ";cbcInit\uff1a" +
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

        byte[] res = this.transport.sendCommand(dukpt, data, 4000, true);
        // A null reply or the error answer byte throws before the buffer is cleared; clearBuffer
        // runs only after a reply that passes this check.
        if (null == res || res[0] == ERROR_ANSWER_CODE) {
            throw new DeviceRTException(-103, "dukpt Encryption data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        }
        transport.clearBuffer();
        logger.debug("[encryptDukptOverseas]dukpt encry/decry rspCode:" +
            (res == null?null:ISOUtils.hexString(res)));
        byte[] expectedTag = new byte[]{0x37, 0x66};
        byte[] statusCode = new byte[]{res[0], res[1]};
        // The reply must carry tag 0x37 0x66 in bytes 0-1; its answer code follows at bytes 3-4,
        // where "00" (0x30 0x30) means success with a two-byte length at 5-6 and the data from
        // byte 7.
        if (!Arrays.equals(statusCode, expectedTag)) {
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

                // Answer codes 01 to 04 get names in the exception text; any other code is
                // reported as "Error".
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

    private byte[] encryptSm4(int keyIndex, byte[] input, byte[] cbcInit, boolean isEncrypt) {
        // SM4 counterpart of encryptDukpt under tag 0x37 0x6D. The header is the key index, the
        // mode byte and a two-byte length, with no 0x04 byte, so 16 data bytes with a 16-byte IV
        // make 36. getTusnData calls it with key index 255 and no IV.
        byte[] sm4 = new byte[]{0x37, 0x6D};
        byte[] data;
        if (cbcInit != null) {
            data = new byte[4 + input.length + cbcInit.length];
        } else {
            data = new byte[4 + input.length];
        }
        data[0] = (byte) keyIndex;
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
        byte[] res = this.transport.sendCommand(sm4, data, 4000, true);
        if (null == res || res[0] == ERROR_ANSWER_CODE) {
            throw new DeviceRTException(-103, "Encryption data failure,res=" +
                (res == null?"null":InnerUtils.hexString(res)));
        }
        this.transport.clearBuffer();
        // A valid reply carries tag 0x37 0x6E; its answer code, length and data follow the same
        // offsets as the DUKPT reply.
        byte[] expectedTag = new byte[]{0x37, 0x6E};
        byte[] statusCode = new byte[]{res[0], res[1]};
        if (!Arrays.equals(statusCode, expectedTag)) {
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
            // SP path: after the command, the polled reply must end in 0x02; the next exchange's
            // last byte is the serial-number length, and that many bytes from the end of the query
            // reply are decoded. A reply with another last byte is logged and the method falls
            // through to its final return.
            if (model == PinpadModel.SP) {
                byte[] data = {};
                res = transport.sendCommand(null, data, 2000, true);
                if (res == null) {
                    logger.error("[getSn] Serial port communication failure");
                    return null;
                }

                res = transport.exchange(new byte[]{}, 2000);
                byte[] replyEnd = new byte[]{res[res.length - 1]};
                byte[] expectedEnd = new byte[]{0x02};

                if (Arrays.equals(replyEnd, expectedEnd)) {
                    res = transport.exchange(new byte[]{}, 2000);

                    byte length = res[res.length-1];
                    byte[] start = PinpadTransport.toTwoBytes(length);
                    byte[] getSn = {(byte) 0xC0, 0x02, 0x00, 0x0A, start[0], start[1]};
                    res = transport.exchange(getSn, 2000);

                    byte[] tmp = new byte[length];
                    System.arraycopy(res, res.length - length, tmp, 0, length);
                    finalsn = transport.decodeData(tmp, length);
                    logger.debug("[getSn]finalSn:" + (finalsn == null?null:InnerUtils.hexString(finalsn)));
                    return finalsn != null?new String(finalsn,""):sn;
                } else {
                    logger.error("[getSn]The format is wrong. Not end with 02");
                }
            } else if (model == PinpadModel.SP_OVERSEAS) {
                byte[] data = {0x36, 0x34};
                res = transport.sendCommand(data, null, 2000, true);
                // Overseas path uses tag 0x36 0x34. A null or error reply returns null; a matching
                // reply carries a 16-byte serial number from offset 3, trimmed of surrounding
                // whitespace.
                if (res == null || res[0] == ERROR_ANSWER_CODE) {
                    logger.error("[getSn] Serial port communication failure.res=" +
                        (res == null?"null":InnerUtils.hexString(res)));
                    return null;
                }
                transport.clearBuffer();
                byte[] tag = new byte[]{res[0], res[1]};
                byte[] expectedTag = new byte[]{};
                if (Arrays.equals(tag, expectedTag)) {

                    byte[] tem = new byte[16];
                    System.arraycopy(res, 3, tem, 0, tem.length);
                    sn = new String(tem, "").trim();
                    logger.debug("" + sn);
                    return sn;
                }
            }
        } catch (Exception e) {
            // Any exception raised in either branch is printed and swallowed, leaving the final
            // return.
            e.printStackTrace();
        }
        return "";
    }

    public void startPinInput(int keyType, int minPinLen, int maxPinLen, int keyIndex,
                              String pan, int timeOut, PinInputListener listener) {

        byte[] working;
        byte[] start;
        byte[] res;
        byte[] request;
        String temPan;
        String keyValue;

        // Mode 49 reads the DES PIN key and any other mode the SM4 one; the key must have been
        // stored earlier by loadWorkingKey with type PIN, or the listener gets onError at once.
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
        // The PIN key goes into slot defaultKeyIndex, the same slot the track key uses, so the
        // cache is cleared right after, making the next track-key load resend rather than be
        // skipped.
        if (!loadWorkingKey2(keyType, keyIndex, defaultKeyIndex, working, WorkingKeyType.PIN)) {
            listener.onError(-1, "Don`t exist pin key");
            return;
        }
        loadedDesMode = -1;
        loadedMasterKeyIndex = -1;
        loadedKeySlot = -1;
        workingKeyType = null;
        // Both the activation and the length setting run before either result is checked, so a
        // failed activation still sends the two length commands.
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
        // The master-key range check comes after the key has been loaded and activated; an index
        // outside 0 to 167 only stops the PIN command itself.
        if (keyIndex >= 0 && keyIndex <= 167) {
            if (pan == null || "".equals(pan)) {
                logger.debug("[startExternalPinInput]Don't have pan.");
                temPan = "0000000000000000";
            } else {
                temPan = pan;
            }
            logger.debug("[startExternalPinInput]All pan length\uff1a" + temPan.length());
            // Takes the 12 digits before the last one: "4000001234567899" keeps "000123456789",
            // and a missing PAN gives twelve zeros. A PAN shorter than 13 characters makes
            // substring throw, which reaches the caller; startExternalPinInput turns that into
            // onError.
            temPan = temPan.substring(temPan.length() - 13, temPan.length() - 1);
            logger.debug("[startExternalPinInput]The part of pan length\uff1a" + temPan.length());

            // 17-byte request: three command bytes, the 12 PAN characters at offsets 3 to 14, and
            // two trailer bytes at 15 and 16.
            request = new byte[17];
            request[0] = 0x1B;
            request[1] = 0x58;
            request[2] = 0x30;
            System.arraycopy(temPan.getBytes(), 0, request, 3, 12);
            request[15] = 0x0D;
            request[16] = 0x0A;

            // The wait is timeOut * 1000 + 1000 ms, so a 60-second PIN timeout waits 61000 ms for
            // the pad.
            res = transport.sendCommand(null, request, timeOut * 1000 + 1000, true);
            if (res == null) {
                listener.onError(-1, "Serial port communication failure.");
                return;
            }
            // The timeout is turned into two bytes that fill positions 2 and 3 of each read query
            // sent during this entry.
            start = PinpadTransport.toTwoBytes(timeOut);
            try {
                res = transport.exchange(new byte[]{(byte) 0xC0, 0x02, start[0], start[1], 0x00, 0x01},
                    timeOut * 1000 + 1000);
                logger.debug("[startExternalPinInput]Get pin\uff0cresponse:" +
                    (res == null?"null":InnerUtils.hexString(res)));
                // The last reply byte selects the outcome: 0x55 or a null reply is the cancel key,
                // 0x56 is confirm with no digits and finishes with an empty block, 0x02 means a
                // PIN block is ready, 0x00 means cancelPinInput stopped the entry, and any other
                // value is a format error.
                if (res != null && !Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x55})) {

                    if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x56})) {
                        logger.debug("[startExternalPinInput]Press confirmation key");
                        listener.onFinish(0x00000000, new byte[]{}, null);
                    } else if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{0x02})) {
                        // The first read's last byte is the stored length; the second read asks
                        // for that many bytes and copies them from the end of its reply.
                        res = transport.exchange(new byte[]{(byte) 0xC0, 0x02, start[0], start[1],
                            0x00, 0x01}, 2000);

                        byte length = res[res.length-1];
                        logger.debug("[startExternalPinInput]Password length" + length);

                        byte[] lengthBytes = PinpadTransport.toTwoBytes(length);
                        res = transport.exchange(new byte[]{(byte) 0xC0, 0x02, start[0],
                            start[1], lengthBytes[0], lengthBytes[1]}, 2000);
                        logger.debug("[startExternalPinInput]Get pin\uff0cresponse:" +
                            (res == null?"null":"******"));
                        byte[] tmp = new byte[length];
                        System.arraycopy(res, res.length - length, tmp, 0, length);
                        // Reports half the fetched length as the PIN length, e.g. 16 fetched bytes
                        // as 8, with the bytes passed through decodeData.
                        listener.onFinish(length / 2, transport.decodeData(tmp, length), null);
                        logger.debug("[startExternalPinInput]Pin\uff1a" +
                            (transport.decodeData(tmp, length) == null?null:"******"));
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
                // As in startPlainPinInput2, fillInStackTrace returns the caught object, so a
                // ProcessTimeoutException leads to reset and onTimeout and every other exception
                // to reset and onError.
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

    /**
     * A non-negative index clears that master-key slot with a 6-byte request: two command bytes,
     * the transport-encoded index at bytes 2-3, and two trailer bytes. A negative index sends the
     * other form, which deleteAllKeys uses with -1. A last reply byte of 0xAA is the only success.
     */
    public boolean clearMainKey(int index) {
        byte[] res;
        byte[] data;
        if (index >= 0) {
            data = new byte[6];
            data[0] = 0x1B;
            data[1] = 0x52;
            // The index is cast to one byte before encoding, and the first two bytes of the
            // encoding fill positions 2 and 3.
            byte[] indexTmp = transport.encodeData(new byte[]{(byte) index}, 1);
            System.arraycopy(indexTmp, 0, data, 2, 2);
            data[4] = 0x0D;
            data[5] = 0x0A;
        } else {
            data = new byte[]{};
        }

        res = transport.sendCommand(null, data, 2000, true);
        if (res == null) {
            logger.error("[clearMainKey]Serial port communication failure");
            return false;
        }
        res = transport.exchange(new byte[]{}, 2000);
        byte[] replyEnd = new byte[]{res[res.length - 1]};
        byte[] expectedEnd = new byte[]{(byte) 0xAA};
        if (Arrays.equals(replyEnd, expectedEnd)) {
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
        byte[] request;
        logger.debug("[setPinLen] minPinLen:" + minPinLen + "; maxPinLen:" + maxPinLen);
        // Both lengths must lie in 0 to 30 (0x1E), checked before anything is sent; a value
        // outside that range returns false with no command.
        if ((minPinLen < 0) || (minPinLen > 30)) {
            logger.error("[setPinLen] Parameters failure\uff0cthe length of pin between 0x00 to 0x1E");
            return false;
        }
        if ((maxPinLen < 0) || (maxPinLen > 30)) {
            logger.error("[setPinLen] Parameters failure\uff0cthe length of pin between 0x00 to 0x1E");
            return false;
        }

        byte maxByte = (byte) maxPinLen;
        // The maximum is set first with one command; only if its reply ends in 0xAA is the minimum
        // sent with a second one, so a failure on the maximum returns before the minimum is
        // touched.
        start = new byte[]{0x1B, 0x4C};
        data = new byte[]{};
        // Each request is 5 bytes: two command bytes, the length byte, and two trailer bytes.
        request = new byte[start.length + 1 + 2];
        System.arraycopy(start, 0, request, 0, start.length);
        request[start.length] = maxByte;
        System.arraycopy(data, 0, request, start.length + 1, 2);

        res = transport.sendCommand(null, request, 2000, true);
        if (res == null) {
            logger.error("[setPinLen]Serial port communication failure");
            return false;
        }
        res = transport.exchange(new byte[]{}, 2000);
        byte[] replyEnd = new byte[]{res[res.length - 1]};
        byte[] expectedEnd = new byte[]{(byte) 0xAA};
        if (Arrays.equals(replyEnd, expectedEnd)) {
            byte minByte = (byte) minPinLen;
            start = new byte[]{0x1B, 0x4E};
            data = new byte[]{};
            request = new byte[start.length + 1 + 2];
            System.arraycopy(start, 0, request, 0, start.length);
            request[start.length] = minByte;
            System.arraycopy(data, 0, request, start.length + 1, 2);
            res = transport.sendCommand(null, request, 2000, true);
            if (res == null) {
                logger.error("[setPinLen]Serial port communication failure");
                return false;
            }
            res = transport.exchange(new byte[]{}, 2000);
            replyEnd = new byte[]{res[res.length - 1]};
            expectedEnd = new byte[]{(byte) 0xAA};
            if (Arrays.equals(replyEnd, expectedEnd)) {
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

    /**
     * Selects a working-key slot under a master key without sending key material. The 7-byte
     * request holds two command bytes, the master index at byte 2, the slot at 3, the type at 4
     * (49 for DES and 50 for SM4 in this class's calls) and two trailer bytes. It leaves the load
     * cache alone and returns true on a reply ending 0xAA.
     */
    public boolean activeWorkingKey(int type, int masterKeyIndex, int workingKeySlot) {

        byte[] res;
        byte[] data;
        logger.debug("[activeWorkingKey]:" + loadedDesMode + "" + loadedMasterKeyIndex + "" + loadedKeySlot + ":" + workingKeyType);
        data = new byte[7];
        data[0] = 0x1B;
        data[1] = 0x41;
        data[2] = (byte) masterKeyIndex;
        data[3] = (byte) workingKeySlot;
        data[4] = (byte) type;
        System.arraycopy(new byte[]{}, 0, data, 5, 2);

        res = transport.sendCommand(null, data, 2000, true);
        if (res == null) {
            logger.error("[activeWorkingKey] Serial port communication failure");
            return false;
        }
        res = transport.exchange(new byte[]{}, 2000);
        byte[] replyEnd = new byte[]{res[res.length - 1]};
        byte[] expectedEnd = new byte[]{(byte) 0xAA};
        if (Arrays.equals(replyEnd, expectedEnd)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pushes a working key to a slot. If mode, master index, slot, type and key bytes all match
     * the last cached push, it returns true with no I/O. Only 8- and 16-byte keys are sent; other
     * lengths return false.
     */
    public boolean loadWorkingKey2(int desMode, int masterKeyIndex, int workingKeySlot, byte[] workKey, WorkingKeyType type) {
        byte[] res;
        byte[] data;
        byte[] hexKey;
        logger.debug("[loadWorkingKey] loadWorkingKey:" + loadedDesMode + "" + masterKeyIndex + "" + workingKeySlot + ":" + workingKeyType);
        // Arrays.equals compares contents, so the same key bytes in a new array still hit the
        // cache, while any change of slot, mode, index or type forces a send.
        if ((desMode == loadedDesMode) && (masterKeyIndex == loadedMasterKeyIndex) && (workingKeySlot == loadedKeySlot) && type.equals(workingKeyType)
                && Arrays.equals(workKey, loadedKey)) {
            logger.debug("[loadWorkingKey]The workingkey has been loaded.");
            return true;
        }
        if ((workKey.length != 0x08) && (workKey.length != 0x10)) {
            logger.error("[loadWorkingKey] Parameter error,the length of key isn`t 8 or 16..");
            return false;
        }

        // The slot is activated first; its result is not checked, so a failure there shows up only
        // through the load reply.
        activeWorkingKey(desMode, masterKeyIndex, workingKeySlot);
        // Request size is 5 header bytes, the encoded key and 2 trailer bytes. Byte 4 holds the
        // encoded length, e.g. 32 for a 16-byte key, making 39 bytes in all.
        data = new byte[0x05 + workKey.length * 2 + 2];
        data[0] = 0x1B;
        data[1] = 0x53;
        data[2] = (byte) masterKeyIndex;
        data[3] = (byte) workingKeySlot;
        data[4] = (byte) (workKey.length * 2);
        hexKey = transport.encodeData(workKey, workKey.length);
        System.arraycopy(hexKey, 0, data, 0x05, hexKey.length);
        data[0x05 + hexKey.length] = 0x0D;
        data[0x05 + hexKey.length + 1] = 0x0A;

        res = transport.sendCommand(null, data, 2000, true);
        if (res == null) {
            logger.error("[loadWorkingKey] Serial port communication failure");
            return false;
        }

        res = transport.exchange(new byte[]{}, 2000);
        byte[] replyEnd = new byte[]{res[res.length - 1]};
        byte[] expectedEnd = new byte[]{(byte) 0xAA};
        if (Arrays.equals(replyEnd, expectedEnd)) {
            // MAC keys never update the cache, so each MAC load reaches the pad; other types
            // record what was loaded, cloning the key so later changes to the caller's array
            // cannot alter the comparison.
            if (type != WorkingKeyType.MAC) {
                loadedDesMode = desMode;
                loadedMasterKeyIndex = masterKeyIndex;
                loadedKeySlot = workingKeySlot;
                workingKeyType = type;
                loadedKey = workKey.clone();
            }
            logger.debug("[loadWorkingKey]Load workingkey success.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads a master key given in the clear for the PLAIN mode of loadMasterKey. The slot is
     * cleared first, and a failure there returns false before the key is sent.
     */
    public boolean loadMasterKey2(byte[] key, int index) {
        if (!clearMainKey(index)) {
            return false;
        }
        byte[] res;
        byte[] data;
        byte[] hexKey;
        // 0x23 (35) covers three header bytes and 32 bytes for the encoded check value; a 16-byte
        // key adds 32 encoded bytes and 2 trailer bytes for 69 in all.
        data = new byte[0x23 + key.length * 2 + 2];
        data[0] = 0x1B;
        data[1] = 0x4D;
        data[2] = (byte) index;
        // The same sixteen-byte check value as loadMasterKeyByMk, passed through encodeData and
        // placed before the key.
        byte[] padding = transport.encodeData(new byte[]{0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38,
            0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38}, 16);
        System.arraycopy(padding, 0, data, 0x03, padding.length);
        hexKey = transport.encodeData(key, key.length);
        System.arraycopy(hexKey, 0, data, padding.length + 0x03, hexKey.length);
        System.arraycopy(new byte[]{}, 0, data, padding.length + 0x03 + hexKey.length, 2);

        res = transport.sendCommand(null, data, 2000, true);
        if (res == null) {
            logger.error("[loadMasterKey()]Serial port communication failure");
            return false;
        }
        res = transport.exchange(new byte[]{}, 2000);
        byte[] replyEnd = new byte[]{res[res.length - 1]};
        byte[] expectedEnd = new byte[]{(byte) 0xAA};
        if (Arrays.equals(replyEnd, expectedEnd)) {
            return true;
        } else {
            return false;
        }
    }

    public PinpadModel getPinpadModel() {
        // Returns the cached model and asks the transport only when the field is null.
        logger.debug("[getPinpadModel]pinpadModel:" + model);
        if (model == null) {
            return transport.getPinpadModel();
        }
        return model;
    }

    public byte[] calcMacByPinpad(byte macAlgorithm, int desMode, int masterKeyIndex, int workingKeySlot, byte[] dataBlock) {
        // Only macAlgorithm and the data go into the request; the key parameters are not sent, so
        // the caller must activate the MAC key first, as calcMac does. The request is two command
        // bytes, the algorithm byte, the encoded data and two trailer bytes: 240 data bytes give a
        // 485-byte request.
        byte[] request = new byte[dataBlock.length * 2 + 3 + 2];
        request[0] = 27;
        request[1] = 84;
        request[2] = macAlgorithm;
        byte[] hex = transport.encodeData(dataBlock, dataBlock.length);
        System.arraycopy(hex, 0, request, 3, dataBlock.length * 2);
        request[dataBlock.length * 2 + 3] = 13;
        request[dataBlock.length * 2 + 4] = 10;
        byte[] serialRet = transport.sendCommand(null, request, 2000, true);
        if (serialRet == null) {
            logger.error("[calcMacByPinpad]calcMacX919--Serial port communication failure");
            return null;
        }
        byte[] queryResult = transport.exchange(new byte[] {}, 2000);
        logger.debug("[calcMacByPinpad]calcMacX919 response code:" + (queryResult == null ? "null" : InnerUtils.hexString(queryResult)));
        // The pad signals a ready result with a last byte of 0x02; the next exchange gives the
        // length, and the C0 02 00 3C query fetches that many bytes, taken from the end of its
        // reply.
        if (!Arrays.equals(new byte[] { queryResult[queryResult.length - 1] }, new byte[] { 0x02 })) {
            logger.error("[calcMacByPinpad]The format is wrong. Not end with 02");
            return null;
        }
        queryResult = transport.exchange(new byte[] {}, 2000);
        byte resultLen = queryResult[queryResult.length - 1];
        byte[] resultLenByte = PinpadTransport.toTwoBytes(resultLen);
        byte[] query = { (byte) 0xc0, 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
        byte[] queryMacResult = transport.exchange(query, 2000);
        logger.debug("[calcMacByPinpad]calcMacX919 result:" + (queryMacResult == null ? "null" : InnerUtils.hexString(queryMacResult)));
        byte[] calculatedData = new byte[resultLen];
        System.arraycopy(queryMacResult, queryMacResult.length - resultLen, calculatedData, 0, resultLen);
        logger.debug("[calcMacByPinpad]The final mac：" + (transport.decodeData(calculatedData, resultLen) == null ? "null" : InnerUtils.hexString(transport.decodeData(calculatedData, resultLen))));
        // decodeData runs twice on the same bytes, once for the log line and once for the value
        // returned.
        return transport.decodeData(calculatedData, resultLen);
    }

    public byte[] desEncrypt(int desMode, int nGroupNo, int nSerialNo, byte[] srcValue) {
        logger.debug("[proDesEncry] desMode:" 
                + desMode + ";nGroupNo:" 
                + nGroupNo + ";nSerialNo:" + nSerialNo 
                + ";srcValue length:" + (srcValue == null ? null : srcValue.length));
        // Encrypts one block with whichever key is active; nGroupNo and nSerialNo are only logged.
        // desMode goes in byte 2 (48, 49 or 50 in this class's calls) and byte 3 is twice the data
        // length, e.g. 16 for an 8-byte block in a 22-byte request.
        byte[] request = new byte[srcValue.length * 2 + 4 + 2];
        request[0] = 0x1b;
        request[1] = 0x48;
        request[2] = (byte) desMode;
        request[3] = (byte) (srcValue.length * 2);
        byte[] hex = transport.encodeData(srcValue, srcValue.length);
        System.arraycopy(hex, 0, request, 4, srcValue.length * 2);
        request[srcValue.length * 2 + 4] = 13;
        request[srcValue.length * 2 + 5] = 10;
        byte[] serialRet;
        serialRet = transport.sendCommand(null, request, 2000, true);
        if (serialRet == null) {
            logger.error("[proDesEncry]Serial port communication failure");
            return null;
        }
        byte[] queryResult = transport.exchange(new byte[] {}, 2000);
        // Same result fetch as calcMacByPinpad: a last byte of 0x02, then a length read, then the
        // query for that many bytes.
        if (!Arrays.equals(new byte[] { queryResult[queryResult.length - 1] }, new byte[] { 0x02 })) {
            logger.error("[proDesEncry]The format is wrong. Not end with 02");
            return null;
        }
        queryResult = transport.exchange(new byte[] {}, 2000);
        byte resultLen = queryResult[queryResult.length - 1];
        byte[] resultLenByte = PinpadTransport.toTwoBytes(resultLen);
        byte[] query = { (byte) 0xc0, 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
        byte[] queryMacResult = transport.exchange(query, 2000);
        byte[] calculatedData = new byte[resultLen];
        System.arraycopy(queryMacResult, queryMacResult.length - resultLen, calculatedData, 0, resultLen);
        logger.debug("[proDesEncry]the result：" + (transport.decodeData(calculatedData, resultLen) == null ? "null" : InnerUtils.hexString(transport.decodeData(calculatedData, resultLen))));
        return transport.decodeData(calculatedData, resultLen);
    }

    // 计算MAC
    public byte[] calcMac2(int desMode, int nGroupNo, byte[] nDataBlock, int nAlgorithm) {
        // Software MAC built from single-block pad encryptions with the key in activeKeySlot.
        // activeAndLoadWK runs first and its failure returns null; the 0-167 range check runs only
        // after it, and an out-of-range index throws DeviceInvokeException. Algorithm 5 with
        // calcMode 0 or 1 uses 16-byte blocks; every other case uses 8-byte blocks.
        byte xored[];
        // Load Masterkey/Activate session Key
        final boolean tag = activeAndLoadWK(desMode, nGroupNo, activeKeySlot);
        byte cursorSourceBytes[] = nDataBlock;
        if (tag) {
            if (nGroupNo < 0 || nGroupNo > 167) {
                logger.error("[calMac]Parameter error, master key is beyond the scope of 0-167.");
                throw new DeviceInvokeException("The master key index is not in the 0-167.");
            }

            if (nAlgorithm == 5) {
                // 16-byte block MAC; for other calcMode values the data falls through to the 8-byte handling below
                String src = transport.formatSm4Data(nDataBlock) == null ? null : InnerUtils.hexString(transport.formatSm4Data(nDataBlock));
                logger.debug("[calMac]cursorSourceBytessrc" + src);
                // The data is padded by formatSm4Data and round-tripped through hex text; every
                // later step reads cursorSourceBytes in 16-byte blocks.
                cursorSourceBytes = InnerUtils.hex2byte(src);
                if(calcMode==0){
                    // Chain: encrypt the first block, then XOR each following block in and encrypt again
                    byte[] cursorBytes = new byte[16];
                    System.arraycopy(cursorSourceBytes, 0, cursorBytes, 0, 16);
                    byte[] retEncCursorSourceBytes = desEncrypt(desMode, nGroupNo, activeKeySlot, cursorBytes);
                    if (retEncCursorSourceBytes == null) {
                        return null;
                    }
                    logger.debug("[calMac]cursorSourceBytes-des"+InnerUtils.hexString(retEncCursorSourceBytes)+cursorSourceBytes.length);
                    if (cursorSourceBytes.length > 16) {
                        // For 48 bytes this runs 48 / 16 - 1 = 2 times, folding blocks 1 and 2
                        // into the running cipher; a single block skips the loop, and its one
                        // encryption is the MAC.
                        for (int i = 0; i < cursorSourceBytes.length / 16 - 1; i++) {
                            byte[] cursorByte = new byte[16];
                            System.arraycopy(cursorSourceBytes, (i + 1) * 16, cursorByte,
                                    0, cursorByte.length);
                            byte[] xorAfter = transport.xor(
                                    retEncCursorSourceBytes, cursorByte);
                            logger.debug("[calMac]cursorSourceBytes-xor"+InnerUtils.hexString(xorAfter));
                            retEncCursorSourceBytes = desEncrypt(desMode, nGroupNo, activeKeySlot, xorAfter);
                            if (retEncCursorSourceBytes == null) {
                                logger.error("[calMac]proDesEncry return null");
                                return null;
                            }
                            logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(retEncCursorSourceBytes));
                        }
                    }
                    logger.debug("[calMac]cursorSourceBytes" + (retEncCursorSourceBytes == null ? null : InnerUtils.hexString(retEncCursorSourceBytes)));
                    if (retEncCursorSourceBytes != null) {
                        byte[] result = new byte[16];
                        // The first 16 bytes of the final cipher block are returned as the MAC.
                        System.arraycopy(retEncCursorSourceBytes, 0, result, 0, result.length);
                        return result;
                    } else {
                        return null;
                    }
                }else if(calcMode==1){
                    // XOR all blocks together, then encrypt the two halves of its hex text in turn
                    byte[] cursorBytes = new byte[16];
                    System.arraycopy(cursorSourceBytes, 0, cursorBytes, 0, 16);
                    logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorBytes)+cursorSourceBytes.length);
                    // For 32 bytes the loop runs once and XORs block 1 into block 0. The 16-byte
                    // result is then written as 32 hex characters, and the ASCII bytes of that
                    // text are what gets encrypted.
                    if (cursorSourceBytes.length > 16) {
                        for (int i = 0; i < cursorSourceBytes.length / 16 - 1; i++) {
                            byte[] bytes = new byte[16];
                            System.arraycopy(cursorSourceBytes, (i + 1) * 16, bytes,0, bytes.length);
                            byte[] resultByte = transport.xor(cursorBytes, bytes);
                            logger.debug("[calMac]cursorSourceBytes-xor"+InnerUtils.hexString(resultByte));
                            cursorBytes = resultByte;
                        }
                    }
                    logger.debug("[calMac]cursorSourceBytes" + (cursorBytes == null ? null : InnerUtils.hexString(cursorBytes)));
                    byte[] hex2Bytes = InnerUtils.hexString(cursorBytes).getBytes();
                    logger.debug("[calMac]cursorSourceBytes 32hex:" + (hex2Bytes == null ? null : InnerUtils.hexString(hex2Bytes)));
                    byte[] encBlock = new byte[16];
                    byte[] tempBlock = new byte[16];
                    // The first 16 ASCII bytes are encrypted, XORed with the second 16, and
                    // encrypted again; the MAC is the first 16 characters of the hex text of that
                    // last result, as ASCII bytes.
                    System.arraycopy(hex2Bytes, 0, encBlock, 0, 16);
                    System.arraycopy(hex2Bytes, 16, tempBlock, 0, 16);
                    logger.debug("" + InnerUtils.hexString(encBlock));
                    logger.debug("" + InnerUtils.hexString(tempBlock));
                    byte[] result = desEncrypt(desMode, nGroupNo, activeKeySlot, encBlock);
                    if (result == null) {
                        logger.error("[calMac]encBlock return null");
                        return null;
                    }
                    logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
                    cursorBytes = transport.xor(result, tempBlock);
                    logger.debug("[calMac]tempBlock" + (cursorBytes == null ? null : InnerUtils.hexString(cursorBytes)));
                    result = desEncrypt(desMode, nGroupNo, activeKeySlot, cursorBytes);
                    logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
                    if (result != null) {
                        byte[] mac = InnerUtils.hexString(result).getBytes();
                        byte[] result_mac = new byte[16];
                        System.arraycopy(mac, 0, result_mac, 0, 16);
                        return result_mac;
                    } else {
                        return null;
                    }
                }
            }

            // 8-byte path: formatData pads the data, and cursorSourceBytes starts as its first
            // 8-byte block.
            String src = transport.formatData(cursorSourceBytes) == null ? null : InnerUtils.hexString(transport.formatData(cursorSourceBytes));
            logger.debug("[calMac]cursorSourceBytessrc" + src);
            if (src != null) {
                byte[] hex = InnerUtils.hex2byte(src);
                cursorSourceBytes = new byte[8];
                System.arraycopy(hex, 0, cursorSourceBytes, 0, 8);
                // 0x01-ANSI X9.19
                if (nAlgorithm == 1) {
                    // X9.19 form: every block except the last is chained with mode 48, then the
                    // last block is XORed in and encrypted with the caller's desMode. For 24
                    // bytes: E48(b0), E48(that XOR b1), then the caller's mode on that XOR b2.
                    if (hex.length > 8) {
                        byte[] destData = new byte[8];
                        byte[] endData = new byte[hex.length - 8];
                        System.arraycopy(hex, hex.length - 8, destData, 0, 8);
                        System.arraycopy(hex, 0, endData, 0, hex.length - 8);
                        logger.debug("[calMac]cursorSourceBytes, the end 8 bytes data:" + InnerUtils.hexString(destData));
                        logger.debug("[calMac]cursorSourceBytes the begin data" + InnerUtils.hexString(endData));
                        logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorSourceBytes));
                        byte[] retEncCursorSourceBytes = desEncrypt(48, nGroupNo, activeKeySlot, cursorSourceBytes);
                        if (retEncCursorSourceBytes == null) {
                            logger.error("[calMac]X919-cursorSourceBytes return null");
                            return null;
                        }
                        logger.debug("[calMac]cursorSourceBytes----des--" + InnerUtils.hexString(retEncCursorSourceBytes));
                        // endData holds all blocks but the last, and block 0 is already encrypted,
                        // so the loop runs endData.length / 8 - 1 times: once for a 24-byte input.
                        for (int i = 0; i < endData.length / 8 - 1; i++) {
                            byte[] tempBytes = new byte[8];
                            System.arraycopy(endData, (i + 1) * 8, tempBytes, 0, tempBytes.length);
                            logger.debug("[calMac]cursorSourceBytes-tempBytes--" + InnerUtils.hexString(tempBytes));
                            byte[] retXorBytes = transport.xor(retEncCursorSourceBytes, tempBytes);
                            logger.debug("[calMac]cursorSourceBytes--xor-" + InnerUtils.hexString(retXorBytes));
                            retEncCursorSourceBytes = desEncrypt(48, nGroupNo, activeKeySlot, retXorBytes);
                            if (retEncCursorSourceBytes == null) {
                                logger.error("[calMac]cursorSourceBytes return null");
                                return null;
                            }
                            logger.debug("[calMac]cursorSourceBytes----des--" + InnerUtils.hexString(retEncCursorSourceBytes));
                        }
                        byte[] cursorSourceBytes8 = transport.xor(retEncCursorSourceBytes, destData);
                        retEncCursorSourceBytes = desEncrypt(desMode, nGroupNo, activeKeySlot, cursorSourceBytes8);
                        logger.debug("[calMac]the end 8 bytes encryption result:" + (retEncCursorSourceBytes == null ? "null" : InnerUtils.hexString(retEncCursorSourceBytes)));

                        return retEncCursorSourceBytes;
                    } else {
                        // A single block is encrypted once with the caller's mode and returned.
                        return desEncrypt(desMode, nGroupNo, activeKeySlot, cursorSourceBytes);
                    }
                } else if (nAlgorithm == 0) { // ANSI
                    // Plain chaining with the caller's desMode over every block: 24 bytes take one
                    // encryption plus 24 / 8 - 1 = 2 more, and the last cipher block is the MAC.
                    if (hex.length > 8) {
                        byte[] retEncCursorSourceBytes;
                        {
                            logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorSourceBytes));
                            retEncCursorSourceBytes = desEncrypt(desMode, nGroupNo, activeKeySlot, cursorSourceBytes);
                            if (retEncCursorSourceBytes == null) {
                                logger.error("[calMac]X99-cursorSourceBytes return null");
                                return null;
                            }
                            logger.debug("[calMac]cursorSourceBytes----des--" + InnerUtils.hexString(retEncCursorSourceBytes));
                        }
                        for (int i = 0; i < hex.length / 8 - 1; i++) {
                            final byte[] cursorByte = new byte[8];
                            System.arraycopy(hex, (i + 1) * 8, cursorByte, 0, cursorByte.length);
                            logger.debug("[calMac]cursorSourceBytes-tempBytes--" + InnerUtils.hexString(cursorByte));
                            byte[] retXorBytes = transport.xor(retEncCursorSourceBytes, cursorByte);
                            logger.debug("[calMac]cursorSourceBytes--xor-" + InnerUtils.hexString(retXorBytes));
                            retEncCursorSourceBytes = desEncrypt(desMode, nGroupNo, activeKeySlot, retXorBytes);
                            if (retEncCursorSourceBytes == null) {
                                logger.error("[calMac]proDesEncry--cursorSourceBytes return null");
                                return null;
                            }
                            logger.debug("[calMac]cursorSourceBytes----des--" + InnerUtils.hexString(retEncCursorSourceBytes));
                        }
                        return retEncCursorSourceBytes;
                    } else {
                        return desEncrypt(desMode, nGroupNo, activeKeySlot, cursorSourceBytes);
                    }
                } else {
                    // The remaining algorithms first XOR all 8-byte blocks together: for 16 bytes,
                    // block 0 XOR block 1.
                    if (hex.length > 8) {
                        for (int index = 0; index < hex.length / 8 - 1; index++) {
                            final byte[] cursorByte = new byte[8];
                            System.arraycopy(hex, (index + 1) * 8, cursorByte, 0, cursorByte.length);
                            xored = transport.xor(cursorSourceBytes, cursorByte);
                            cursorSourceBytes = xored;
                        }
                    }
                    logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorSourceBytes) + "cursorSourceByteslen" + cursorSourceBytes.length);
                    // Algorithm 3 returns a single encryption of the XOR result.
                    if (nAlgorithm == 3) {
                        return desEncrypt(desMode, nGroupNo, activeKeySlot, cursorSourceBytes);
                    }
                    // Other algorithms write the 8-byte XOR as 16 hex characters, encrypt the
                    // first 8 ASCII bytes, XOR with the last 8, encrypt again, and return the
                    // first 8 characters of that result's hex text as ASCII bytes.
                    String hex2 = InnerUtils.hexString(cursorSourceBytes);
                    byte[] hex2Bytes = hex2.getBytes();
                    logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(hex2Bytes));
                    byte[] encBlock = new byte[8];
                    byte[] tempBlock = new byte[8];
                    System.arraycopy(hex2Bytes, 0, encBlock, 0, 8);
                    System.arraycopy(hex2Bytes, 8, tempBlock, 0, 8);
                    logger.debug("" + InnerUtils.hexString(encBlock));
                    logger.debug("" + InnerUtils.hexString(tempBlock));
                    byte[] result = desEncrypt(desMode, nGroupNo, activeKeySlot, encBlock);
                    if (result == null) {
                        logger.error("[calMac]proDesEncry--encBlock return null");
                        return null;
                    }
                    logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
                    xored = transport.xor(result, tempBlock);
                    logger.debug("[calMac]tempBlock" + (xored == null ? null : InnerUtils.hexString(xored)));
                    result = desEncrypt(desMode, nGroupNo, activeKeySlot, xored);
                    logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
                    if (result != null) {
                        byte[] mac = InnerUtils.hexString(result).getBytes();
                        byte[] result_mac = new byte[8];
                        System.arraycopy(mac, 0, result_mac, 0, 8);
                        return result_mac;
                    } else {
                        return null;
                    }
                }
            }
            // Reached when formatData cannot format the data.
            return null;
        } else {
            logger.error("[calMac]activeAndLoadWK failed");
            return null;
        }
    }

    public byte[] desDecrypt(AlgorithmMode algorithmMode, int nKeyCode, byte[] srcValue) {
        // Decrypts one block under the given master index with the key in defaultKeyIndex. Byte 1
        // selects the operation ('k' for DES, 'a' for SM4; other modes leave it 0), byte 2 is the
        // master index, byte 3 the slot, then the encoded data and two trailer bytes, six bytes
        // more than the encoded data.
        byte[] destBytes = transport.encodeData(srcValue, srcValue.length);
        byte destPayload[] = new byte[destBytes.length + 6];
        destPayload[0] = 0x1b;
        if (algorithmMode == AlgorithmMode.DES) {
            destPayload[1] = 'k';
        } else if (algorithmMode == AlgorithmMode.SM4) {
            destPayload[1] = 'a';
        }
        destPayload[2] = (byte) nKeyCode;
        destPayload[3] = (byte) defaultKeyIndex;
        System.arraycopy(destBytes, 0, destPayload, 4, destBytes.length);
        destPayload[(destBytes.length + 4)] = 0x0d;
        destPayload[(destBytes.length + 5)] = 0x0a;
        logger.debug("[proDesdecrypt]payload:" + InnerUtils.hexString(destPayload));
        byte[] repDecryKeyCode = transport.sendCommand(null, destPayload, 2000, true);
        if (repDecryKeyCode == null || repDecryKeyCode.length < 1) {
            logger.error("[proDesdecrypt] decrypt() Serial port communication failure");
            return null;
        }
        byte[] qryRet = transport.exchange(new byte[] {}, 2000);
        logger.debug("[proDesdecrypt] rspDecryKeyCode:" + (repDecryKeyCode == null ? null : InnerUtils.hexString(qryRet)));
        if (!Arrays.equals(new byte[] { qryRet[qryRet.length - 1] }, new byte[] { 0x02 })) {
            logger.error("The format is wrong. Not end with 02");
            return null;
        }

        qryRet = transport.exchange(new byte[] {}, 2000);
        // Masking with 0xFF reads the length byte as 0 to 255, so 0x90 gives 144 rather than a
        // negative number.
        int resultLen = qryRet[qryRet.length - 1] & 0xFF;
        logger.debug("[proDesdecrypt] Decryption len:" + resultLen);
        byte[] resultLenByte = PinpadTransport.toTwoBytes(resultLen);
        byte[] query = { (byte) 0xc0, 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
        qryRet = transport.exchange(query, 2000);
        logger.debug("[proDesdecrypt]Decryption result:" + (qryRet == null ? "null" : InnerUtils.hexString(qryRet)));
        byte[] Decryptionresult = new byte[resultLen];
        System.arraycopy(qryRet, qryRet.length - resultLen, Decryptionresult, 0, resultLen);
        logger.debug("[proDesdecrypt] Decryption result2:" + InnerUtils.hexString(Decryptionresult));
        logger.debug("[proDesdecrypt] Decryption result3:" + (transport.decodeData(Decryptionresult, resultLen) == null ? "null" : InnerUtils.hexString(transport.decodeData(Decryptionresult, resultLen))));
        return transport.decodeData(Decryptionresult, resultLen);
    }

    /**
     * Resets the pinpad; models other than SP get a cancel command instead.
     */
    public boolean reset() {
        // SP sends its reset through send, which waits for no reply, and returns true. Other
        // models send the two bytes 'B','F', and only this branch catches an exception and returns
        // false.
        if(model==PinpadModel.SP){
            logger.debug("[reset]");
            transport.send(null, new byte[] {});
            return true;
        }else{
            try {
                logger.debug("[cancelCardReader]");
                byte[] recBuffer = new byte[] { 'B', 'F' };
                transport.send(recBuffer, null);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
    }

    public byte[] encryptProtocol(int desMode, int masterKeyIndex, int workingKeySlot, byte[] plainData) {
        // Sends one framed command through exchange instead of sendCommand. The frame is a lead
        // byte 0x02, a two-byte length covering command, subcommand and payload, command 0x36,
        // subcommand 0x01, the payload, an XOR checksum and a closing 0x03. A 32-byte payload
        // gives a 39-byte frame with length field 34.
        logger.debug("[proEncry] desMode:" + desMode + ";nGroupNo:" + masterKeyIndex + ";nSerialNo:" + workingKeySlot);
        byte[] reqData = new byte[plainData.length + 5 + 2];
        reqData[0] = 0x02;
        byte[] len = InnerUtils.intToBytes(plainData.length + 2, 2, true);
        logger.error("[proEncry] len:" + (len == null ? "null" : ISOUtils.hexString(len)));
        reqData[1] = len[0];
        reqData[2] = len[1];
        reqData[3] = 0x36; // command
        reqData[4] = 0x01; // subcommand
        System.arraycopy(plainData, 0, reqData, 5, plainData.length);
        // The checksum covers offsets 3 through length - 3, i.e. command, subcommand and payload
        // but neither the length bytes nor the checksum slot: indexes 3 to 36 for a 39-byte frame.
        reqData[reqData.length - 2] = xorChecksum(reqData, 3, reqData.length - 3);
        reqData[reqData.length - 1] = 0x03;

        logger.debug("[proEncry] reqData[reqData.length-1]:" + reqData[reqData.length - 1]);
        logger.debug("[proEncry] reqData[reqData.length-2]:" + reqData[reqData.length - 2]);
        logger.debug("[proEncry] reqData[reqData.length-3]:" + reqData[reqData.length - 3]);
        logger.debug("[proEncry] reqData:" + reqData.length);

        byte[] repData = transport.exchange(null, reqData, 2000);

        if (repData == null) {
            logger.error("[proEncry] Serial port communication failure");
            return null;
        }
        byte CmdCode = repData[0];

        byte[] dataLen = new byte[2];
        System.arraycopy(repData, 1, dataLen, 0, 2);
        logger.debug("[proEncry] dataLen:" + ISOUtils.hexString(dataLen));
        // The reply's length field counts the two result-code bytes plus the data, so receiveLen
        // 34 yields 32 data bytes starting at offset 5.
        int receiveLen = InnerUtils.bytesToInt(dataLen, 0, 2, true);
        logger.debug("[proEncry] receiveLen:" + receiveLen);
        byte[] data = null;
        byte[] repCode = new byte[2];
        System.arraycopy(repData, 3, repCode, 0, 2);
        logger.info("[proEncry] repCode:" + ISOUtils.hexString(repCode));
        // Result code 0x0000 is success; 0x0001 and 0x0006 are logged by name, and any non-zero
        // code returns null.
        if (Arrays.equals(repCode, new byte[] { 0x00, 0x00 })) {
            data = new byte[receiveLen - 2];
            System.arraycopy(repData, 3 + 2, data, 0, data.length);
            logger.info("[proEncry] data:" + ISOUtils.hexString(data));
            return data;
        } else {
            if (Arrays.equals(repCode, new byte[] { 0x00, 0x01 })) {
                logger.error("[proEncry] encrypt failed.");
            } else if (Arrays.equals(repCode, new byte[] { 0x00, 0x06 })) {
                logger.error("[proEncry] params error.");
            }
            return null;
        }
    }

    @Override
    public void backToMainScreen() {
        // Only SP_OVERSEAS has a command for this, tag 0x38 0x38; a null or error reply throws
        // DeviceInvokeException, and other models return without sending anything.
        logger.debug("[backToMainScreen]");
        if (model==PinpadModel.SP_OVERSEAS) {
            byte[] recBuffer =new byte[] { 0x38, 0x38};
            byte[] repData = transport.sendCommand(recBuffer,null, 2000, true);
            if(repData==null || repData[0]==ERROR_ANSWER_CODE){
                logger.error("[backToMainScreen] failure.res="+(repData == null ? "null" : InnerUtils.hexString(repData)));
                throw new DeviceInvokeException("Return to main screen failure.");
            }
            transport.clearBuffer();
        }
    }

    @Override
    public MacResult calcMac(KeyManagement keyManagement, int macAlgorithm, int masterKeyIndex, int workingKeyIndex, byte[] inputData, MacExtParams params) {
        logger.debug("[calcMac] keyManagement:" + keyManagement + " ;workingKeyIndex:" + workingKeyIndex);
        logger.debug("[calcMac] masterKeyIndex:" + masterKeyIndex + ";macAlgorithm:" + macAlgorithm + ";inputData:" + (inputData == null ? null : ISOUtils.hexString(inputData)));
        if (this.model == PinpadModel.SP) {
            // Algorithms 2, 3 and 4, or calcMode 1, go to the software calcMac2 with DES mode 49;
            // the remaining algorithms are mapped to a pad key type and MAC type and computed by
            // the pad itself.
            if (macAlgorithm == 3 || macAlgorithm == 4 || this.calcMode == 1 || macAlgorithm == 2) {
                byte[] mac = calcMac2(49, masterKeyIndex, inputData, macAlgorithm);
                return new MacResult(mac, null);

            } else {
                // The firmware version decides the MAC type for algorithms 1 and 6 and how the
                // data is split below; getVersion caches it after the first successful read.
                String version = this.getVersion();
                logger.debug("[calcMac]version= " + version);

                int keytype;//0x31 / 0x32
                int macType;
                // keytype 49 is a DES key and 50 an SM4 key, matching the key-file records;
                // macType is the code sent in byte 2 of the pad's MAC request. Unlisted algorithms
                // such as 7 fall to keytype 49 with type 1.
                switch (macAlgorithm) {
                    case 0:
                        keytype = 49;
                        macType = 0;
                        break;
                    case 1:
                        keytype = 49;
                        // This threshold is kept as zero-padded hex, so the version is compared in that
                        // form; the other thresholds are compared number by number.
                        if (version != null && ("000056332E322E3137").compareTo(
                                String.format("%18s", ISOUtils.hexString(version.getBytes())).replace(' ', '0')) <= 0) {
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
                        // For SM4 algorithm 6, firmware V3.2.18 or later gets type 4 and older
                        // firmware type 1; a null version also gives 1.
                        macType = version != null && compareVersion("V3.2.18", version) <= 0 ? 4 : 1;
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
                // Only activation happens here: the MAC key is the one loadWorkingKey pushed into
                // activeKeySlot, and calcMacByPinpad uses whichever key is active.
                if (this.activeWorkingKey(keytype, masterKeyIndex, activeKeySlot)) {
                    byte[] mac;
                    // Firmware at or after "V3.2.15" takes inputs under 1000 bytes in one
                    // pinpad call. Otherwise, single calls are limited to 240 bytes below.
                    if (version != null && (compareVersion("V3.2.15", version) <= 0) && inputData.length < 1000) {
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, inputData);
                        logger.debug("[calcMac]new version cal mac Result:" + (mac == null ? null : InnerUtils.hexString(mac)));
                        return new MacResult(mac, null);
                    } else if (version != null && (compareVersion("V3.2.15", version) > 0) && macAlgorithm == 1) {
                        mac = calcMac2(keytype, masterKeyIndex, inputData, macAlgorithm);
                        logger.debug("[calcMac] macAlgorithm:" + macAlgorithm + ";mac:" + (mac == null ? null : InnerUtils.hexString(mac)));
                        return new MacResult(mac, null);
                    } else if (inputData.length <= 240) {
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, inputData);
                        return new MacResult(mac, null);
                    } else {
                        // 分段计算: 每段240字节, 上一段的MAC与下一段开头异或后继续计算
                        byte[] cursorInputData = new byte[240];
                        // For 700 bytes the first 240 give the first MAC; then count = 460 / 240 =
                        // 1 and remainderCount = 460 % 240 = 220.
                        System.arraycopy(inputData, 0, cursorInputData, 0, 240);
                        mac = this.calcMacByPinpad((byte) macType, keytype, masterKeyIndex, activeKeySlot, cursorInputData);
                        if (mac != null && mac.length > 0) {
                            int count = (inputData.length - 240) / 240;
                            int remainderCount = (inputData.length - 240) % 240;
                            logger.debug("[calcMac]count:" + count + ";remainderCount:" + remainderCount);

                            // Each full segment after the first has its first mac.length bytes
                            // XORed with the previous MAC and the rest copied as is; for segment 1
                            // that is bytes 240 to 479. A null or empty MAC at any step ends the
                            // call with null.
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

                            // A short remainder, e.g. 4 bytes when the input is 484, is copied
                            // into a zeroed block of MAC length, XORed with the MAC and sent
                            // alone.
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

                            return new MacResult(mac, null);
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
            // Tag "8C" carries the MAC request and a valid reply carries "8D". The data is padded
            // by formatData, or by formatSm4Data for algorithms 5, 6 and 9, then turned into hex
            // text and back into bytes.
            byte[] comdTag = new byte[]{'8', 'C'};
            byte[] comdDataTemp = inputData;
            byte[] inData = null;
            if (transport.formatData(comdDataTemp) == null) {
                inData = null;
            } else {
                inData = InnerUtils.hexString(transport.formatData(comdDataTemp)).getBytes();
            }
            if (macAlgorithm == 9 || macAlgorithm == 5 || macAlgorithm == 6) {
                if (transport.formatSm4Data(comdDataTemp) == null) {
                    inData = null;
                } else {
                    inData = InnerUtils.hexString(transport.formatSm4Data(comdDataTemp)).getBytes();
                }
            }
            logger.debug("[calcMac]mac inputData：" + (inData != null ? new String(inData) : "null"));

            inData = InnerUtils.hex2byte(inData != null ? new String(inData) : null);
            byte[] data = inData;

            byte[] overseaMacTag = new byte[3];
            // The three-byte tag is the working-key index, a key-system byte (0 for MKSK, 1 for
            // DUKPT, 2 for algorithm 7 under MKSK) and an algorithm code, with 5 and 9 sharing
            // code 4. Unsupported combinations throw UnsupportedOperationException, and other
            // key-management values leave both bytes 0.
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
            if (null != data && data.length > BUFFER_BLOCK_SIZE) {
                // Each packet is 8 bytes longer than its data: the 3-byte tag, a position flag, a
                // two-byte length, the data and two zero bytes. The flag is 0 for the first
                // packet, 1 for middle ones and 2 for the last; a single-packet request uses 3. A
                // 2500-byte input goes out as 1024 (flag 0), 1024 (flag 1) and 452 (flag 2).
                boolean firstPacket = true;
                do {
                    byte[] sendData = null;
                    if (firstPacket) {
                        byte[] realData = new byte[BUFFER_BLOCK_SIZE];
                        sendData = new byte[realData.length + 8];
                        System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                        System.arraycopy(data, 0, realData, 0, realData.length);
                        byte[] byteTmp = new byte[data.length - realData.length];
                        System.arraycopy(data, realData.length, byteTmp, 0, byteTmp.length);
                        data = byteTmp;
                        sendData[3] = 0x00;
                        byte[] dataLengthTemp = InnerUtils.intToBytes(realData.length, 2, true);
                        System.arraycopy(dataLengthTemp, 0 , sendData, 4, dataLengthTemp.length);
                        System.arraycopy(realData, 0, sendData, 6, realData.length);
                        sendData[sendData.length-2] = 0x00;
                        sendData[sendData.length-1] = 0x00;
                        firstPacket = false;
                    } else {
                        if (data.length <= BUFFER_BLOCK_SIZE) {
                                sendData = new byte[data.length + 8];
                                System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                                sendData[3] = 0x02;
                                byte[] dataLengthTemp = InnerUtils.intToBytes(data.length, 2, true);
                                System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                                System.arraycopy(data, 0, sendData, 6, data.length);
                                sendData[sendData.length-2] = 0x00;
                                sendData[sendData.length-1] = 0x00;
                                data = new byte[0];
                        } else {
                            byte[] realData = new byte[BUFFER_BLOCK_SIZE];
                            sendData = new byte[realData.length + 8];
                            System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                            System.arraycopy(data, 0, realData, 0, realData.length);
                            byte[] byteTmp = new byte[data.length - realData.length];
                            System.arraycopy(data, realData.length, byteTmp, 0, byteTmp.length);
                            data = byteTmp;
                            sendData[3] = 0x01;
                            byte[] dataLengthTemp = InnerUtils.intToBytes(realData.length, 2, true);
                            System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                            System.arraycopy(realData, 0, sendData, 6, realData.length);
                            sendData[sendData.length-2] = 0x00;
                            sendData[sendData.length-1] = 0x00;
                        }
                    }
                    // Each packet waits for its own reply, and a reply without tag "8D" throws at
                    // once; an answer code of "00" clears the buffer before the next packet goes
                    // out.
                    retCommData = transport.sendCommand(comdTag, sendData, 2000, true);

                    byte[] currentRetTag = retCommData == null || retCommData.length < 2 ? null : new byte[]{retCommData[0], retCommData[1]};
                    if (!Arrays.equals(currentRetTag, new byte[]{'8', 'D'})) {
                        logger.debug("[calcMac]:Mac failure:" + (retCommData == null ? "null" : ISOUtils.hexString(retCommData)));
                        throw new DeviceRTException(-103, "Calculate mac failure,res=" + (retCommData != null ? ISOUtils.hexString(retCommData) : "null"));
                    }

                    byte[] answerCodeTemp = {retCommData[4], retCommData[5]};
                    if (Arrays.equals(answerCodeTemp, new byte[]{'0', '0'})) {
                        logger.info("[calcMac]:Mac ACK ok.");
                        transport.clearBuffer();
                    }

                } while (data.length > 0);
                // The last packet's reply is checked below like a single reply, but isAckCheck
                // skips the second clearBuffer because the loop already cleared after it.
                isAckCheck = true;
            } else {
                byte[] sendData = new byte[data.length + 8];
                System.arraycopy(overseaMacTag, 0, sendData, 0, overseaMacTag.length);
                sendData[3] = 0x03;
                byte[] dataLengthTemp = InnerUtils.intToBytes(data.length, 2, true);
                System.arraycopy(dataLengthTemp, 0, sendData, 4, dataLengthTemp.length);
                System.arraycopy(data, 0, sendData, 6, data.length);
                sendData[sendData.length-2] = 0x00;
                sendData[sendData.length-1] = 0x00;
                retCommData = transport.sendCommand(comdTag, sendData, 2000, true);
            }

            retByte = retCommData;
            if (retByte == null || retByte[0] == ERROR_ANSWER_CODE) {
                logger.debug("[calcMac]Mac failure:" + (retByte == null ? "null" : InnerUtils.hexString(retByte)));
                throw new DeviceRTException(-103, "Calculate mac failure,res=" + (retByte != null ? InnerUtils.hexString(retByte) : "null"));
            }

            if (!isAckCheck) {
                transport.clearBuffer();
            }
            byte[] currentRetTag = {retByte[0], retByte[1]};
            if (!Arrays.equals(currentRetTag, new byte[]{'8', 'D'})) {
                throw new DeviceRTException(-103, "calcaute mac failure,res=" + (retByte != null ? InnerUtils.hexString(retByte) : "null"));
            }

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
            // The MAC is whatever follows the 6-byte reply header; a reply of exactly 6 bytes
            // yields an empty MAC.
            if (retByte.length > 6) {
                macRet = new byte[retByte.length - 6];
                System.arraycopy(retByte, 6, macRet, 0, macRet.length);
            }
            return new MacResult(macRet, null);
        } else {
            return null;
        }
    }

    @Override
    public byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType msdAlgorithmType, int masterKeyIndex, int workingKeyIndex, byte[] inputData) {
        // The index range and empty input are checked before the model, so an out-of-range index
        // throws and empty input returns null even on models that would otherwise throw
        // UnsupportedOperationException.
        if (masterKeyIndex < 0 || masterKeyIndex > 167) {
            logger.error("[calcTrackData]Parameter error, master key is beyond the scope of 0-167.");
            throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }
        int desMode = msdAlgorithmType == MSDAlgorithmType.SM4_MODEL ? 0x32 : 0x31; //0x31 SINGLE_DES_AND_TRIPLE_DES 0x32 SM4
        if (inputData == null || inputData.length == 0) {
            return null;
        }
        // inputData is treated as text of hex digits, one character per nibble.
        String originTrackData = new String(inputData);
        logger.debug("[calcTrackData]The track data length：" + originTrackData.length());
        if (this.model == PinpadModel.SP) {
            // length is the byte count, rounded up for odd text; start and end mark 16 hex
            // characters (8 bytes) ending one byte before the last. For 40 characters: length 20,
            // start 22, end 38, so characters 22 to 37 are replaced and the last two kept.
            int length = (originTrackData.length() + 1) / 2;
            int start = (length - 1 - 8) * 2;
            int end = (length - 1) * 2;

            logger.debug("[calcTrackData]length:" + length + ",start:" + start + ", end:" + end);

            // Text of 18 characters or fewer gives start 0 or below and returns null before any
            // key is touched.
            if (start <= 0) {
                logger.debug("[calcTrackData]encryptTrackData length error:" + originTrackData.length());
                return null;
            }
            int workKeyIndex = defaultKeyIndex;
            // Working key 199 makes activeAndLoadWK load the DATAENCRY record; any other value
            // uses the TRACK record in defaultKeyIndex.
            if (workingKeyIndex == 199) {
                workKeyIndex = workingKeyIndex;
            }
            boolean loadResult = this.activeAndLoadWK(desMode, masterKeyIndex, workKeyIndex);
            if (!loadResult) {
                logger.error("[calculateTrackData]activeAndLoadWK failed");
                return null;
            }
            byte[] encryptedTdb = null;
            String ENC_TDB = "";
            switch (msdAlgorithmType) {
                case UNIONPAY_MODEL: //银联
                    String TDB = originTrackData.substring(start, end);
                    String srcTDB = (transport.formatData(InnerUtils.hex2byte(TDB)) == null ? null
                            : InnerUtils.hexString(transport.formatData(InnerUtils.hex2byte(TDB))));
                    logger.debug("[calculateTrackData]TDB length:" + TDB.length());
                    logger.debug("[calculateTrackData]SRC length:" + (srcTDB == null ? 0 : srcTDB.length()));
                    // Each 16-character block of the track block is encrypted with mode 0x31 and
                    // the hex results are concatenated.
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
                    encryptedTdb = InnerUtils.hex2byte(ENC_TDB);
                    break;
                case SM4_MODEL: //sm4
                    String TDBSM4 = originTrackData.substring(start, end);
                    String srcTDBSM4 = (transport.formatSm4Data(InnerUtils.hex2byte(TDBSM4)) == null ? null
                            : InnerUtils.hexString(transport.formatSm4Data(InnerUtils.hex2byte(TDBSM4))));
                    logger.debug("[calculateTrackData]TDB length:" + TDBSM4.length());
                    logger.debug("[calculateTrackData]SRC length:" + (srcTDBSM4 == null ? 0 : srcTDBSM4.length()));
                    // SM4 pads the block with formatSm4Data and encrypts it in 32-character
                    // (16-byte) pieces with mode 0x32.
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
                    encryptedTdb = InnerUtils.hex2byte(ENC_TDB);
                    break;
                default:
                    break;
            }
            logger.debug("[calculateTrackData]The final track data：" + (encryptedTdb == null ? "null" : InnerUtils.hexString(encryptedTdb)));
            String result = "null";
            if (encryptedTdb != null) {
                result = InnerUtils.hexString(encryptedTdb);
            }
            if (result.length() == 0 || result == null) {
                return null;
            } else {
                // The encrypted hex replaces characters start to end while the text before and
                // after is kept; the result is returned as the bytes of that string.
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
        // SP cancels through reset on a new thread, so the caller returns without waiting on the
        // serial send, and any exception there is only printed. SP_OVERSEAS sends tag "38" through
        // send, which waits for no reply.
        if (this.model == PinpadModel.SP) {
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
            byte[] comdTag = {'3', '8'};
            transport.send(comdTag, null);
        }
    }

    @Override
    public boolean checkKeyIsExist(KeyType type, AlgorithmMode algorithmMode, int keyIndex, @Nullable byte[] checkValue) {
        logger.debug("[checkKeyIsExist] keyType:" + type + ";algorithmMode:" + algorithmMode
                + ";keyIndex:" + keyIndex + ";checkValue:" + (checkValue == null ? null : ISOUtils.hexString(checkValue)));
        // Only overseas pads answer this query; SP throws before any command is sent.
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        byte[] rspBody = null;
        int keyType = 0;
        // Key-type codes follow one pattern: DES uses the base (master 0, PIN 1, MAC 2, track 3),
        // AES adds 4 and SM4 adds 8, so an AES track key is 7 and an SM4 MAC key 10. An algorithm
        // outside these three leaves the code at 0.
        switch (type) {
            case MASTER_KEY:
                if (algorithmMode == AlgorithmMode.DES) {
                    keyType = 0;
                } else if (algorithmMode == AlgorithmMode.SM4) {
                    keyType = 8;
                } else if (algorithmMode == AlgorithmMode.AES) {
                    keyType = 4;
                }
                break;
            case PIN_KEY:
                if (algorithmMode == AlgorithmMode.DES) {
                    keyType = 1;
                } else if (algorithmMode == AlgorithmMode.SM4) {
                    keyType = 9;
                } else if (algorithmMode == AlgorithmMode.AES) {
                    keyType = 5;
                }
                break;
            case MAC_KEY:
                if (algorithmMode == AlgorithmMode.DES) {
                    keyType = 2;
                } else if (algorithmMode == AlgorithmMode.SM4) {
                    keyType = 10;
                } else if (algorithmMode == AlgorithmMode.AES) {
                    keyType = 6;
                }
                break;
            case TRACK_KEY:
                if (algorithmMode == AlgorithmMode.DES) {
                    keyType = 3;
                } else if (algorithmMode == AlgorithmMode.SM4) {
                    keyType = 11;
                } else if (algorithmMode == AlgorithmMode.AES) {
                    keyType = 7;
                }
                break;
            default:
                throw new UnsupportedOperationException("Don't support this KeyType:" + type);
        }

        byte[] cmd = {0x35, 0x32};
        byte[] header = {(byte) keyIndex, (byte) keyType};
        // Tag 0x35 0x32 with the key index and type code; a null or error reply throws
        // DeviceRTException instead of returning false.
        rspBody = transport.sendCommand(cmd,header, 2000, true);

        logger.debug("[checkKeyIsExist] check key is exist rspCode:" + (rspBody == null ? null : ISOUtils.hexString(rspBody)));

        if(rspBody == null || rspBody[0] == ERROR_ANSWER_CODE){
            throw new DeviceRTException(-103,"check key is exist failure,res="+(rspBody==null ? "null":InnerUtils.hexString(rspBody)));
        }
        transport.clearBuffer();

        if (!Arrays.equals(new byte[]{rspBody[0], rspBody[1]}, new byte[]{})) {
            logger.error("[checkKeyIsExist],message type error");
            return false;
        }
        // A reply longer than 4 bytes is taken to mean the key exists; a shorter one means it does
        // not.
        if (rspBody.length > 4) {
            //the key is exist
            return true;
        }
        logger.error("the key doesn't exist");
        return false;
    }

    @Override
    public boolean clearScreen() {
        // true is set only on a confirmed clear: a last byte of 0xAA on SP, or a first byte of ACK
        // on SP_OVERSEAS. Exceptions are printed and give false, as does any other model.
        boolean result = false;
        try {
            if (model == PinpadModel.SP) {
                byte[] cmd = {};
                byte[] responseData = transport.sendCommand(null, cmd, 2000, true);
                if (responseData == null) {
                    logger.error("[clearScreen] Serial port communication failure");
                    return false;
                }
                byte[] rspCode = transport.exchange(new byte[]{}, 2000);
                if (rspCode == null) {
                    return false;
                } else if (Arrays.equals(new byte[]{rspCode[rspCode.length - 1]}, new byte[]{(byte) 0xAA})) {
                    result = true;
                }
            } else if (model == PinpadModel.SP_OVERSEAS) {
                byte[] cmd = {0x34, 0x65};
                /*
                    回复0x6
                 */
                byte[] rspCode = transport.sendCommand(cmd, null, 2000, true);

                if (rspCode != null && rspCode[0] == PinpadTransport.ACK) {
                    result = true;
                    transport.clearBuffer();
                } else {
                    logger.error("[clearScreen] Clear screen failure,response code:" + (rspCode == null ? "null" : InnerUtils.hexString(rspCode)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public PinpadTransport getTransport() {
        return transport;
    }

    @Override
    public CipherResult decrypt(KeyManagement keyManagement, AlgorithmMode algorithmMode, CipherMode cipherMode, int masterKeyIndex, int workingKeyIndex, byte[] data, CipherExtParams params) {
        // SP decrypts block by block in ECB through desDecrypt; SP_OVERSEAS hands ECB or CBC to
        // the pad in segments of up to 3984 bytes. A missing IV is replaced by zeros: 8 bytes for
        // DES, 16 for AES and SM4.
        logger.debug("[decrypt] keyManagement:" + keyManagement + ";algorithmMode:" + algorithmMode
                + ";cipherMode:" + cipherMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);
        logger.debug( "[decrypt] params:" + params + "input:" + (data == null ? null : ISOUtils.hexString(data)));


        if(params == null || params.getCbcInit()==null){
            // When params is non-null but has no IV, a fresh object replaces it, so the caller's
            // object is left unchanged.
            params = new CipherExtParams();
            switch (algorithmMode){
                case DES:
                    params.setCbcInit(new byte[8]);
                    break;
                case AES:
                case SM4:
                    params.setCbcInit(new byte[16]);
                    break;
                default:
                    break;
            }
        }
        if (model == PinpadModel.SP) {
            // SP supports ECB only: CBC throws before any command, and empty input returns null.
            if (cipherMode == CipherMode.CBC) {
                logger.error("");
                throw new UnsupportedOperationException(" Don`t support CBC way.");
            }
            if (data == null || data.length < 1) {
                logger.error("[decrypt]inputData should not be null.");
                return null;
            }
            // keyData starts empty, so an AES request matches neither branch below and returns
            // null at the key check.
            String keyData = "";
            int keyType = 0x31;
            if (algorithmMode == AlgorithmMode.DES) {
                activeWorkingKey(0x31, masterKeyIndex, defaultKeyIndex);
                // Working key 199 reads the DATAENCRY record and any other index the TRACK record;
                // either is loaded into defaultKeyIndex as type TRACK.
                if(workingKeyIndex == 199){
                    keyData =  readWorkingKey(masterKeyIndex,"DATAENCRY");
                }else{
                    keyData = readWorkingKey(masterKeyIndex,"TRACK");
                }
            } else if (algorithmMode == AlgorithmMode.SM4) {
                keyType = 0x32;
                activeWorkingKey(0x32, masterKeyIndex, defaultKeyIndex);
                if(workingKeyIndex == 199){
                    keyData =  readWorkingKey(masterKeyIndex,"DATAENCRY_SM4");
                }else{
                    keyData = readWorkingKey(masterKeyIndex,"TRACK_SM4");
                }
            }
            logger.debug("[decrypt]wkData:" + keyData);
            if(keyData == null || keyData.length() == 0){
                logger.error("Don`t exist the workingkey");
                return null;
            }
            if(!loadWorkingKey2(keyType, masterKeyIndex, defaultKeyIndex, InnerUtils.hex2byte(keyData), WorkingKeyType.TRACK)){
                logger.error("[decrypt]Don`t exist the workingkey");
                return null;
            }
            // Clearing the cache right after the load makes the next loadWorkingKey2 call resend
            // its key instead of trusting the cache.
            this.loadedDesMode = -1;
            this.loadedMasterKeyIndex = -1;
            this.loadedKeySlot = -1;
            this.workingKeyType = null;

            logger.debug("[decrypt]input length:" + data.length + "input data:" + (data == null ? null : InnerUtils.hexString(data)));
            String dataToDecry = transport.formatData(data) == null ? null : InnerUtils.hexString(transport.formatData(data));
            logger.debug("[decrypt]dataToDecry src:" + dataToDecry);

            if (algorithmMode == AlgorithmMode.DES) {
                String outData = "";
                /*
                    DES按16个十六进制字符(8字节)分组处理
                 */
                int blockCount = dataToDecry.length() / 16;
                for (int i = 0; i < blockCount; i++) {
                    byte[] block = InnerUtils.hex2byte(dataToDecry.substring(i * 16, (i + 1) * 16));
                    logger.debug("[decrypt]input" + (block == null ? null : InnerUtils.hexString(block)));
                    byte[] proDesdata = desDecrypt(algorithmMode, masterKeyIndex, block);
                    if (proDesdata == null) {
                        logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                        return null;
                    }
                    outData += (InnerUtils.hexString(proDesdata));
                    logger.debug("[decrypt]outData" + (outData));
                }
                if (outData == null || outData == "")
                    return null;
                return new CipherResult(InnerUtils.hex2byte(outData),null);
            } else if (algorithmMode == AlgorithmMode.SM4) {
                String outData = "";
                /**
                 *  国密按32个十六进制字符(16字节)分组处理
                 */
                int blockCount = dataToDecry.length() / 32;
                for (int i = 0; i < blockCount; i++) {
                    byte[] block = InnerUtils.hex2byte(dataToDecry.substring(i * 32, (i + 1) * 32));
                    logger.debug("[decrypt]input" + (block == null ? null : InnerUtils.hexString(block)));
                    byte[] proDesdata = desDecrypt(algorithmMode, masterKeyIndex, block);
                    if (proDesdata == null) {
                        logger.error("[decrypt]ECB proDesEncry 0x32 return null");
                        return null;
                    }
                    outData += (InnerUtils.hexString(proDesdata));
                    logger.debug("[decrypt]outData" + (outData));
                }
                if (outData == null || outData == "")
                    return null;
                return new CipherResult(InnerUtils.hex2byte(outData),null);
            }

        } else if (model == PinpadModel.SP_OVERSEAS) {
           // DES data is padded by formatData; SM4 replaces it below with formatSm4Data. The hex
           // length decides whether to split into 7968-character (3984-byte) segments.
           String dataToDecry = transport.formatData(data) == null?null:InnerUtils.hexString(transport.formatData(data));

            byte[] proEncry;
            byte[] outBytes;
            String outData = "";
            if(algorithmMode == AlgorithmMode.SM4){
                dataToDecry = transport.formatSm4Data(data) == null?null:InnerUtils.hexString(transport.formatSm4Data(data));
                switch (cipherMode) {
                    case ECB:
                        /*
                            分段输入数据，每段最多3984字节
                         */
                        if (dataToDecry.length() > 3984 * 2) {
                            for (int i = 0; i < dataToDecry.length() / (3984 * 2); i++) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring(i * 3984 * 2, (i + 1) * 3984 * 2));
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                proEncry = encryptSm4(workingKeyIndex, outBytes, null, false);
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));

                            }
                            if (((dataToDecry.length() / (3984 * 2)) * (3984 * 2)) != dataToDecry.length()) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring((dataToDecry.length() / (3984 * 2)) * (3984 * 2), dataToDecry.length()));
                                logger.error("[decrypt]ECB---" + outBytes.length);
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                proEncry = encryptSm4(workingKeyIndex, outBytes, null, false);
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                            }
                            if (outData == null || outData == "")
                                return null;
                            logger.debug("[decrypt]outData" + (outData));
                            return new CipherResult(InnerUtils.hex2byte(outData),null);
                        } else {
                            // The single-request path passes the caller's raw data to the pad
                            // rather than the formatted text.
                            proEncry = encryptSm4(workingKeyIndex, data, null, false);
                            if (proEncry == null) {
                                logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            return new CipherResult(proEncry,null);
                        }

                    case CBC:
                        byte[] cbcInit = params.getCbcInit();
                        if (dataToDecry.length() > 3984 * 2) {
                            for (int i = 0; i < dataToDecry.length() / (3984 * 2); i++) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring(i * 3984 * 2, (i + 1) * 3984 * 2));
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                proEncry = encryptSm4(workingKeyIndex, outBytes, cbcInit, false);

                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                                // For SM4 CBC the next segment's IV is the last 16 bytes of this
                                // segment's input cipher text.
                                cbcInit = new byte[16];
                                System.arraycopy(outBytes, outBytes.length - 16, cbcInit, 0, cbcInit.length);
                            }
                            if (((dataToDecry.length() / (3984 * 2)) * (3984 * 2)) != dataToDecry.length()) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring((dataToDecry.length() / (3984 * 2)) * (3984 * 2), dataToDecry.length()));
                                logger.error("[decrypt]ECB---" + outBytes.length);
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                proEncry = encryptSm4(workingKeyIndex, outBytes, cbcInit, false);
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                            }
                            if (outData == null || outData == "")
                                return null;
                            logger.debug("[decrypt]outData" + (outData));
                            return new CipherResult(InnerUtils.hex2byte(outData),null);
                        } else {
                            proEncry = encryptSm4(workingKeyIndex, data, cbcInit, false);
                            if (proEncry == null) {
                                logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            return new CipherResult(proEncry,null);
                        }
                    default:
                        return null;
                }
            }else {
                switch (cipherMode) {
                    case ECB:
                        /*
                            分段输入数据，每段最多3984字节
                         */
                        if (dataToDecry.length() > 3984 * 2) {
                            for (int i = 0; i < dataToDecry.length() / (3984 * 2); i++) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring(i * 3984 * 2, (i + 1) * 3984 * 2));
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                // DES requests go to encryptDukpt for DUKPT keys and to
                                // encryptOverseas for every other key system.
                                if(keyManagement == KeyManagement.DUKPT){
                                    proEncry = encryptDukpt(workingKeyIndex, outBytes, null, false);
                                }else{
                                    proEncry = encryptOverseas(workingKeyIndex, outBytes, null, false);
                                }

                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));

                            }
                            if (((dataToDecry.length() / (3984 * 2)) * (3984 * 2)) != dataToDecry.length()) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring((dataToDecry.length() / (3984 * 2)) * (3984 * 2), dataToDecry.length()));
                                logger.error("[decrypt]ECB---" + outBytes.length);
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                if(keyManagement == KeyManagement.DUKPT){
                                    proEncry = encryptDukpt(workingKeyIndex, outBytes, null, false);
                                }else{
                                    proEncry = encryptOverseas(workingKeyIndex, outBytes, null, false);
                                }
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                            }
                            if (outData == null || outData == "")
                                return null;
                            logger.debug("[decrypt]outData" + (outData));
                            return new CipherResult(InnerUtils.hex2byte(outData),null);
                        } else {

                            if(keyManagement == KeyManagement.DUKPT){
                                proEncry = encryptDukpt(workingKeyIndex, data, null, false);
                            }else{
                                proEncry = encryptOverseas(workingKeyIndex, data, null, false);
                            }
                            if (proEncry == null) {
                                logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            return new CipherResult(proEncry,null);
                        }

                    case CBC:
                        byte[] cbcInit = params.getCbcInit();
                        if (dataToDecry.length() > 3984 * 2) {
                            for (int i = 0; i < dataToDecry.length() / (3984 * 2); i++) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring(i * 3984 * 2, (i + 1) * 3984 * 2));
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                if(keyManagement == KeyManagement.DUKPT){
                                    proEncry = encryptDukpt(workingKeyIndex, outBytes, cbcInit, false);
                                }else{
                                    proEncry = encryptOverseas(workingKeyIndex, outBytes, cbcInit, false);
                                }
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                                cbcInit = new byte[8];
                                // the next segment chains on the last ciphertext block of this one
                                System.arraycopy(outBytes, outBytes.length - 8, cbcInit, 0, cbcInit.length);
                                logger.debug("[decrypt]i:" + i + "--cbcIv:" + ISOUtils.hexString(cbcInit));
                            }
                            if (((dataToDecry.length() / (3984 * 2)) * (3984 * 2)) != dataToDecry.length()) {
                                outBytes = InnerUtils.hex2byte(dataToDecry.substring((dataToDecry.length() / (3984 * 2)) * (3984 * 2), dataToDecry.length()));
                                logger.error("[decrypt]ECB---" + outBytes.length);
                                logger.debug("[decrypt]input" + (outBytes == null ? null : InnerUtils.hexString(outBytes)));
                                if(keyManagement == KeyManagement.DUKPT){
                                    proEncry = encryptDukpt(workingKeyIndex, outBytes, cbcInit, false);
                                }else{
                                    proEncry = encryptOverseas(workingKeyIndex, outBytes, cbcInit, false);
                                }
                                if (proEncry == null) {
                                    logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                outData += (InnerUtils.hexString(proEncry));
                                logger.debug("[decrypt]outData" + (outData.length()));
                            }
                            if (outData == null || outData == "")
                                return null;
                            logger.debug("[decrypt]outData" + (outData));
                            return new CipherResult(InnerUtils.hex2byte(outData),null);
                        } else {
                            if(keyManagement == KeyManagement.DUKPT){
                                proEncry = encryptDukpt(workingKeyIndex, data, cbcInit, false);
                            }else{
                                proEncry = encryptOverseas(workingKeyIndex, data, cbcInit, false);
                            }
                            if (proEncry == null) {
                                logger.error("[decrypt]ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            return new CipherResult(proEncry,null);
                        }
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean deleteAllKeys() {
        // SP clears every master key through clearMainKey(-1); other models send tag 0x36 0x30 and
        // return false on a null or error reply.
        logger.debug("[deleteAllKeys]");
        if (model == PinpadModel.SP) {
            return clearMainKey(-1);
        } else {
            /*
             * 0x36的子命令0x30
             */
            byte[] cmd = {0x36,0x30};
            byte[] rspCode = null;
            rspCode = transport.sendCommand(cmd,null,2000,true);
            if(rspCode == null || rspCode[0] == ERROR_ANSWER_CODE){
                logger.error("[deleteAllKeys] failure.res="+(rspCode == null?"null":InnerUtils.hexString(rspCode)));
                return false;
            }
            transport.clearBuffer();
            if (Arrays.equals(new byte[]{rspCode[0], rspCode[1]}, new byte[]{})) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 删除一个DUKPT密钥
     *
     * @param algorithms 算法
     * @param ksnKeyIndex ksn下标
     * @return boolean -成功刪除
     */
    @Override
    public boolean deleteDukpt(AlgorithmMode algorithms, int ksnKeyIndex) {
        // Overseas only: the index must lie in 1 to 250 and the algorithm must have an overseas
        // code other than -1, otherwise false is returned before sending.
        logger.debug("[deleteDukpt] keyIndex: " + ksnKeyIndex + ", AlgorithmMode: " + algorithms);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        boolean isSuccess = false;
        if (ksnKeyIndex < 1 || ksnKeyIndex > 250) {
            logger.debug("unsupport this keyIndex");
            return isSuccess;
        }
        if (algorithms == null || algorithms.getOverseaIndex() == -1) {
            logger.debug("unsupport this algorithmMode");
            return isSuccess;
        }
        byte[] msgtype = {0x42, 0x4A};// 发送“BJ”
        // Tag "BJ" with the index, a fixed 4 in the position where deleteKey puts the key type's
        // overseas code, and the algorithm code.
        byte[] sendByte = {(byte) ksnKeyIndex, 4, (byte) algorithms.getOverseaIndex()};
        byte[] rspCode = transport.sendCommand(msgtype, sendByte, 2000, true);
        logger.debug("[deleteDukpt] rspCode:" + (rspCode == null ? null : ISOUtils.hexString(rspCode)));
        if (rspCode == null || rspCode[0] == ERROR_ANSWER_CODE) {
            throw new DeviceRTException(-103, "deleteDukpt failure,res="
                    + (rspCode == null ? "null" : InnerUtils.hexString(rspCode)));
        }
        transport.clearBuffer();
        // A reply tag other than 0x42 0x4B throws UnsupportedOperationException; with the right
        // tag, answer code "00" at bytes 3-4 means the key was deleted.
        if (!Arrays.equals(new byte[] {rspCode[0], rspCode[1]}, new byte[] {0x42, 0x4B})) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {
            if (Arrays.equals(new byte[] {rspCode[3], rspCode[4]}, new byte[] {0x30, 0x30})) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        return isSuccess;

    }

    /**
     * 删除密钥
     *
     * @param keyType 密钥类型
     * @param algorithms 算法
     * @param keyIndex 密钥下标
     * @return boolean -成功删除密钥
     */
    @Override
    public boolean deleteKey(KeyType keyType, AlgorithmMode algorithms, int keyIndex) {
        // SP accepts only master keys with an index in 1 to 250 and deletes them through
        // clearMainKey; every other key type returns false. Overseas pads take any key type with
        // an overseas code, using the same "BJ" command as deleteDukpt.
        logger.debug("[deleteKey] keyType:" + keyType + ",keyIndex: " + keyIndex + ", AlgorithmMode: "
                + algorithms);
        if (model == PinpadModel.SP) {
            if (keyIndex < 1 || keyIndex > 250) {
                logger.debug("unsupport this keyIndex");
                return false;
            }
            if (KeyType.MASTER_KEY == keyType) {
                return clearMainKey(keyIndex);
            } else {
                logger.debug("unsupport this keyType");
                return false;
            }
        } else {
            boolean isSuccess = false;
            if (keyIndex < 1 || keyIndex > 250) {
                logger.debug("unsupport this keyIndex");
                return isSuccess;
            }
            // The key type and algorithm must both map to an overseas code; -1 means unsupported
            // and returns false without sending.
            if (keyType == null || keyType.getOverseaIndex() == -1) {
                logger.debug("unsupport this keyType");
                return isSuccess;
            }
            if (algorithms == null || algorithms.getOverseaIndex() == -1) {
                logger.debug("unsupport this algorithmMode");
                return isSuccess;
            }
            byte[] msgtype = {0x42, 0x4A};// 发送“BJ”
            byte[] sendByte =
                    {(byte) keyIndex, (byte) keyType.getOverseaIndex(), (byte) algorithms.getOverseaIndex()};
            byte[] rspCode = transport.sendCommand(msgtype, sendByte, 2000, true);
            logger.debug("[deleteKey] rspCode:" + (rspCode == null ? null : ISOUtils.hexString(rspCode)));
            if (rspCode == null || rspCode[0] == ERROR_ANSWER_CODE) {
                throw new DeviceRTException(-103, "deleteKey failure,res="
                        + (rspCode == null ? "null" : InnerUtils.hexString(rspCode)));
            }
            transport.clearBuffer();
            if (!Arrays.equals(new byte[] {rspCode[0], rspCode[1]}, new byte[] {0x42, 0x4B})) {
                throw new UnsupportedOperationException("Don't support this method");
            } else {
                if (Arrays.equals(new byte[] {rspCode[3], rspCode[4]}, new byte[] {0x30, 0x30})) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
            return isSuccess;
        }
    }

    /**
     * 获取密码键盘版本信息
     *
     * @return 版本字符串
     */
    public String getVersion() {
        // getInfo("VERSION") reads from transport.readVersion; callers compare the result either
        // with compareVersion or as a plain string.
        if (pinpadVersion == null || "".equals(pinpadVersion)) {
            pinpadVersion = getInfo("VERSION");
        }
        return pinpadVersion;
    }

    /**
     * 加解密
     *
     * @param keyManagement 密钥管理体系
     * @param algorithms 算法
     * @param cipherMode 加密模式
     * @param masterKeyIndex 密钥下标
     * @param workingKeyIndex 密钥索引
     * @param input 待加密数据
     * @param params 加解密参数
     * @return 返回加密结果
     */
    @Override
    public CipherResult encrypt(KeyManagement keyManagement, AlgorithmMode algorithms,
            CipherMode cipherMode, int masterKeyIndex, int workingKeyIndex, byte[] input,
            CipherExtParams params) {
        // SP runs ECB and CBC over single-block pad encryptions, except SM4 CBC on firmware
        // V3.2.18 or later, which goes to encryptWithCbc; SP_OVERSEAS sends segments of up to 3984
        // bytes to the pad. AES on either model ends in null.
        logger.debug("[encrypt] keyManagement:" + keyManagement + ";algorithms:" + algorithms
                + ";cipherMode:" + cipherMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:"
                + workingKeyIndex);
        logger.debug("[encrypt] params:" + params + ";input length:"
                + (input == null ? null : input.length));

        int algflag = 0x31; // 算法类型--3des
        if(algorithms == AlgorithmMode.SM4){
            algflag = 0x32;
        }

        // IV参数参数
        if (params == null || params.getCbcInit() == null) {
            // A missing IV is replaced by zeros: SM4 falls into the AES case for 16 bytes, and DES
            // gets 8.
            params = new CipherExtParams();
            switch (algorithms) {
                case SM4:

                case AES:
                    byte[] emptyIV = new byte[16];
                    params.setCbcInit(emptyIV);
                    break;
                case DES:
                    byte[] desiv = new byte[8];
                    params.setCbcInit(desiv);
                    break;
                default:
                    break;
            }
        }

        if (model == PinpadModel.SP) {
            // 加载并激活密钥
            int mKeyIndex = defaultKeyIndex;
            if (workingKeyIndex == 0xc7) { // 工作密钥号为199时使用199号主密钥
                mKeyIndex = 0xc7;
            }
            // mKeyIndex 199 makes activeAndLoadWK load the DATAENCRY record; any other working
            // index uses the TRACK record in defaultKeyIndex.
            if (!activeAndLoadWK(algflag, masterKeyIndex, mKeyIndex)) {
                logger.error("[encrypt]activeAndLoadWK failed");
                return null;
            }
            // 预处理待加密数据
            String proData = null;
            if (transport.formatData(input) == null) {
                proData = null;
            } else {
                proData = InnerUtils.hexString(transport.formatData(input));
            }

            if (null == proData) {
                return null;
            }
            byte[] iv = params.getCbcInit();
            switch (cipherMode) {
                case CBC:
                    switch (algorithms) {
                        case SM4:
                            String version = this.getVersion();
                            logger.debug("[encrypt] version= " + version);
                            // encryptWithCbc receives the raw input and the caller's
                            // workingKeyIndex and pads the data itself.
                            if (version != null && compareVersion("V3.2.18", version) <= 0) { // 驱动版本大于等于V3.2.18
                                return encryptWithCbc(algflag, masterKeyIndex, workingKeyIndex, input, params);
                            } else { // 驱动版本小于V3.2.18
                                byte[] tempBuf = new byte[16];
                                String outData = "";
                                // Each 32-character block is XORed with the IV, encrypted, and the
                                // result becomes the IV for the next block. 64 characters give two
                                // blocks and 32 output bytes.
                                for (int i = 0; i < proData.length() / 32; i++) {
                                    byte[] plainData =
                                            InnerUtils.hex2byte(proData.substring(i * 32, (i + 1) * 32));
                                    for (int j = 0; j < tempBuf.length; j++) {
                                        tempBuf[j] = (byte) (iv[j] ^ plainData[j]); // 加密异或
                                    }
                                    iv = desEncrypt(algflag, masterKeyIndex, defaultKeyIndex, tempBuf);
                                    if (iv == null) {
                                        logger.error("[encrypt] CBC--proDesEncry " + "0x32 return null");
                                        return null;
                                    }
                                    outData += InnerUtils.hexString(iv);
                                }
                                if (outData != null && outData != "") {
                                    byte[] rspCode = InnerUtils.hex2byte(outData);
                                    CipherResult cipherResult = new CipherResult(rspCode, null);
                                    return cipherResult;
                                } else {
                                    return null;
                                }

                            }
                        case DES:
                            byte[] tempBuf = new byte[8];
                            String outData = "";
                            // DES CBC does the same with 16-character (8-byte) blocks and an
                            // 8-byte IV.
                            for (int i = 0; i < proData.length() / 16; i++) {
                                byte[] plainData = InnerUtils.hex2byte(proData.substring(i * 16, (i + 1) * 16));
                                for (int j = 0; j < tempBuf.length; j++) {
                                    tempBuf[j] = (byte) (iv[j] ^ plainData[j]); // 加密异或
                                }
                                iv = desEncrypt(algflag, masterKeyIndex, defaultKeyIndex, tempBuf);
                                if (iv == null) {
                                    logger.error("[encrypt] CBC--proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                outData += InnerUtils.hexString(iv);
                            }
                            if (outData != null && outData != "") {
                                byte[] rspCode = InnerUtils.hex2byte(outData);
                                CipherResult cipherResult = new CipherResult(rspCode, null);
                                return cipherResult;
                            } else {
                                return null;
                            }
                    }
                    break;
                case ECB:
                    if (algorithms == AlgorithmMode.DES) {
                        byte[] oData = null;
                        String outData = "";
                        // ECB encrypts each block on its own with no chaining: 16 characters for
                        // DES, 32 for SM4.
                        for (int i = 0; i < proData.length() / 16; i++) {
                            byte[] plainData = InnerUtils.hex2byte(proData.substring(i * 16, (i + 1) * 16));

                            oData = desEncrypt(algflag, masterKeyIndex, defaultKeyIndex, plainData);
                            if (oData == null) {
                                logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            outData += InnerUtils.hexString(oData);
                        }
                        if (outData != null && outData != "") {
                            byte[] rspCode = InnerUtils.hex2byte(outData);
                            CipherResult cipherResult = new CipherResult(rspCode, null);
                            return cipherResult; // ECB加密不用异或
                        } else {
                            return null;
                        }
                    }
                    if (algorithms == AlgorithmMode.SM4) {
                        byte[] oData = null;
                        String outData = "";
                        for (int i = 0; i < proData.length() / 32; i++) {
                            byte[] plainData =
                                    InnerUtils.hex2byte(proData.substring(i * 32, (i + 1) * 32));
                            oData = desEncrypt(algflag, masterKeyIndex, defaultKeyIndex, plainData);
                            if (oData == null) {
                                logger.error("[encrypt] ECB proDesEncry 0x32 return null");
                                return null;
                            }
                            outData += InnerUtils.hexString(oData);
                        }

                        if (outData != null && outData != "") {
                            byte[] rspCode = InnerUtils.hex2byte(outData);
                            CipherResult cipherResult = new CipherResult(rspCode, null);
                            return cipherResult; // ECB加密不用异或
                        } else {
                            return null;
                        }
                    }
            }
        } else if(model == PinpadModel.SP_OVERSEAS){
            // 预处理待加密数据
            String proData = null;
            // Overseas input is padded by formatData, or by formatSm4Data for SM4, then turned
            // back into bytes for the short path.
            if (transport.formatData(input) == null) {
                proData = null;
            } else {
                proData = InnerUtils.hexString(transport.formatData(input));
            }
            switch (algorithms) {
                case SM4:
                    if (transport.formatSm4Data(input) == null) {
                        proData = null;
                    } else {
                        proData = InnerUtils.hexString(transport.formatSm4Data(input));
                    }
                    break;
                default:
                    break;
            }

            logger.debug("[encrypt] keyManagement:" + keyManagement + "Encryption data length:" + (proData == null ? null : proData.length() / 2));

            if (null == proData) {
                return null;
            }
            byte[] inputData = InnerUtils.hex2byte(proData);
            byte[] iv = params.getCbcInit();

            if (cipherMode == CipherMode.CBC) {
                switch (algorithms) {
                    case SM4: {
                        int sizePerRequest = MAX_REQUEST_HEX_CHARS; // 单次发送的最大十六进制字符数

                        // More than 7968 hex characters means more than 3984 bytes, which is split
                        // into slices; each slice's last 16 cipher bytes become the IV of the
                        // next.
                        if (proData.length() > sizePerRequest) {
                            logger.debug("[encrypt] 4000--len：" + proData.length());
                            logger.debug("[encrypt] 4000--len：" + proData.length() / sizePerRequest);
                            String outData = "";
                            for (int i = 0; i < proData.length() / sizePerRequest; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(
                                        i * sizePerRequest, (i + 1) * sizePerRequest));

                                logger.debug("[encrypt] 4000--len：" + tempBuf.length);
                                logger.debug("[encrypt] cbcInit：" + ISOUtils.hexString(iv));

                                byte[] oData = encryptSm4(workingKeyIndex, tempBuf, iv, true);
                                if (oData == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                outData += InnerUtils.hexString(oData);
                                // 以本段密文最后16字节作为下一段的IV
                                iv = new byte[16];
                                System.arraycopy(oData, oData.length - 16, iv, 0, iv.length);

                                logger.debug("[encrypt] outData:" + outData.length());
                            }

                            if (proData.length() / sizePerRequest * sizePerRequest != proData.length()) {
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(proData.length()
                                        / sizePerRequest * sizePerRequest, proData.length()));
                                logger.debug("[encrypt] ECB---" + tempBuf.length);
                                logger.debug("[encrypt] cbcInit：" + ISOUtils.hexString(iv));

                                iv = encryptSm4(workingKeyIndex, tempBuf, iv, true);
                                if (iv == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                logger.debug("[encrypt] outData:" + outData.length());
                                outData += InnerUtils.hexString(iv);
                                logger.debug("[encrypt] outData:" + outData.length());
                            }
                            if (outData != null && outData != "") {
                                logger.debug("[encrypt] outData:" + outData);
                                byte[] rspCode = InnerUtils.hex2byte(outData);
                                CipherResult cipherResult = new CipherResult(rspCode, null);
                                return cipherResult;
                            } else {
                                return null;
                            }
                        }
                        // Data of at most 3984 bytes goes out in one request with the caller's IV,
                        // and the cipher text is returned.
                        iv = encryptSm4(workingKeyIndex, inputData, iv, true);
                        if (iv == null) {
                            logger.error("[encrypt]ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        CipherResult rsp = new CipherResult(iv, null);
                        return rsp;
                    }
                    case DES: {
                        int sizePerRequest = MAX_REQUEST_HEX_CHARS; // 单次发送的最大十六进制字符数
                        if (proData.length() > sizePerRequest) {
                            logger.debug("[encrypt] 4000--len：" + proData.length());
                            logger.debug("[encrypt] 4000--len：" + proData.length() / sizePerRequest);
                            String outData = "";
                            for (int i = 0; i < proData.length() / sizePerRequest; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(
                                        i * sizePerRequest, (i + 1) * sizePerRequest));

                                byte[] oData;
                                // DES slices go to encryptDukpt for DUKPT keys and encryptOverseas
                                // otherwise, chaining each slice on the last 8 bytes of the
                                // previous one's output.
                                if (keyManagement == KeyManagement.DUKPT) {
                                    oData = encryptDukpt(workingKeyIndex, tempBuf, iv, true);
                                }else {
                                    oData = encryptOverseas(workingKeyIndex, tempBuf, iv, true);
                                }
                                if (oData == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                outData += InnerUtils.hexString(oData);
                                logger.debug("[encrypt] outData:" + outData.length());
                                // 以本段密文最后8字节作为下一段的IV
                                iv = new byte[8];
                                System.arraycopy(oData, oData.length - 8, iv, 0, 8);
                                logger.debug("[encrypt] i:" + i +"--cbcInit:"+  ISOUtils.hexString(iv));
                            }

                            if (proData.length() / sizePerRequest * sizePerRequest != proData.length()) {
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(proData.length()
                                        / sizePerRequest * sizePerRequest, proData.length()));
                                logger.debug("[encrypt] ECB input.length" + tempBuf.length);

                                if (keyManagement == KeyManagement.DUKPT) {
                                    iv = encryptDukpt(workingKeyIndex, tempBuf, iv, true);
                                }else {
                                    iv = encryptOverseas(workingKeyIndex, tempBuf, iv, true);
                                }
                                if (iv == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                logger.debug("[encrypt] outData:" + outData.length());
                                outData += InnerUtils.hexString(iv);
                                logger.debug("[encrypt] outData:" + outData.length());
                            }
                            if (outData != null && outData != "") {
                                logger.debug("[encrypt] outData:" + outData );
                                byte[] rspCode = InnerUtils.hex2byte(outData);
                                CipherResult cipherResult = new CipherResult(rspCode, null);
                                return cipherResult;
                            } else {
                                return null;
                            }
                        }

                        if (keyManagement == KeyManagement.DUKPT) {
                            iv = encryptDukpt(workingKeyIndex, inputData, iv, true);
                        }else {
                            iv = encryptOverseas(workingKeyIndex, inputData, iv, true);
                        }
                        if (iv == null) {
                            logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                            return null;
                        }

                        CipherResult rsp = new CipherResult(iv, null);
                        return rsp;
                    }
                    default:
                        break;
                }
            } else {
                switch (algorithms) {
                    case SM4: {
                        int sizePerRequest = MAX_REQUEST_HEX_CHARS; // 单次发送的最大十六进制字符数
                        if (proData.length() > sizePerRequest) {
                            logger.debug("[encrypt] 4000--len：" + proData.length());
                            logger.debug("[encrypt] 4000--len：" + proData.length() / sizePerRequest);
                            String outData = "";
                            for (int i = 0; i < proData.length() / sizePerRequest; i++) {
                                logger.debug("[encrypt] ECB---");
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(
                                        i * sizePerRequest, (i + 1) * sizePerRequest));
                                logger.debug("[encrypt] 4000--len：" + tempBuf.length);
                                byte[] oData = encryptSm4(workingKeyIndex, tempBuf, null, true);
                                if (oData == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                outData += InnerUtils.hexString(oData);

                                logger.debug("[encrypt] outData:" + outData.length());
                            }

                            if (proData.length() / sizePerRequest * sizePerRequest != proData.length()) {
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(proData.length()
                                        / sizePerRequest * sizePerRequest, proData.length()));
                                logger.debug("[encrypt] ECB---" + tempBuf.length);

                                byte[] oData = encryptSm4(workingKeyIndex, tempBuf, null, true);
                                // A failed last slice breaks out of the switch, and the method
                                // returns null after the log below.
                                if (oData == null) {
                                    break;
                                }
                                logger.debug("[encrypt] outData:" + outData.length());
                                outData += InnerUtils.hexString(oData);
                                logger.debug("[encrypt] outData:" + outData.length());
                            }
                            if (outData != null && outData != "") {
                                logger.debug("[encrypt] outData:" + outData);
                                byte[] rspCode = InnerUtils.hex2byte(outData);
                                CipherResult cipherResult = new CipherResult(rspCode, null);
                                return cipherResult;
                            } else {
                                return null;
                            }
                        }
                        byte[] oData = encryptSm4(workingKeyIndex, inputData, null, true);
                        if (oData == null) {
                            logger.error("[encrypt]ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        CipherResult rsp = new CipherResult(oData, null);
                        return rsp;
                    }
                    case DES: {
                        int sizePerRequest = MAX_REQUEST_HEX_CHARS; // 单次发送的最大十六进制字符数
                        if (proData.length() > sizePerRequest) {
                            logger.debug("[encrypt]4000--len：" + proData.length());
                            logger.debug("[encrypt]4000--len：" + proData.length() / sizePerRequest);
                            String outData = "";
                            for (int i = 0; i < proData.length() / sizePerRequest; i++) {
                                logger.debug("[encrypt] ECB---");
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(
                                        i * sizePerRequest, (i + 1) * sizePerRequest));

                                byte[] oData;
                                if (keyManagement == KeyManagement.DUKPT) {
                                    oData = encryptDukpt(workingKeyIndex, tempBuf, iv, true);
                                }else {
                                    oData = encryptOverseas(workingKeyIndex, tempBuf, null, true);
                                }
                                if (oData == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                outData += InnerUtils.hexString(oData);
                                logger.debug("[encrypt] outData:" + outData.length());
                            }

                            if (proData.length() / sizePerRequest * sizePerRequest != proData.length()) {
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(proData.length()
                                        / sizePerRequest * sizePerRequest, proData.length()));
                                logger.debug("[encrypt] ECB---" + tempBuf.length);

                                byte[] oData;
                                if (keyManagement == KeyManagement.DUKPT) {
                                    oData = encryptDukpt(workingKeyIndex, tempBuf, iv, true);
                                }else {
                                    oData = encryptOverseas(workingKeyIndex, tempBuf, null, true);
                                }
                                if (oData == null) {
                                    logger.debug("[encrypt] ECB proDesEncry " + "0x31 return null");
                                    return null;
                                }
                                logger.debug("[encrypt] outData:" + outData.length());
                                outData += InnerUtils.hexString(oData);
                                logger.debug("[encrypt] outData:" + outData.length());
                            }
                            if (outData != null && outData != "") {
                                logger.debug("[encrypt] outData:" + outData );
                                byte[] rspCode = InnerUtils.hex2byte(outData);
                                CipherResult cipherResult = new CipherResult(rspCode, null);
                                return cipherResult;
                            } else {
                                return null;
                            }
                        }

                        byte[] oData;
                        if (keyManagement == KeyManagement.DUKPT) {
                            oData = encryptDukpt(workingKeyIndex, inputData, iv, true);
                        }else {
                            oData = encryptOverseas(workingKeyIndex, inputData, null, true);
                        }

                        if (oData == null) {
                            logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        CipherResult rsp = new CipherResult(oData, null);
                        return rsp;
                    }
                    default:
                        return null;
                }
                logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                return null;
            }
        }
        return null;
    }

    /**
     * 得到密码键盘初始化标志
     *
     * @return true:密码键盘带密码初始化密钥命令
     */
    public boolean isRestructureCommand(){
        // Reports the flag from the last init parameters, answering true when init has not stored
        // any.
        logger.info("[isRestructureCommand]pinpadInitExtParams:" + initParams);
        if(initParams!=null){
            boolean restructureCommand = initParams.isRestructureCommand();
            logger.debug("[isRestructureCommand]isRestructureCommand:" + restructureCommand);
            return restructureCommand;
        }else {
            return true;
        }
    }

    /**
     * 获取ksn
     *
     * @param ksnKeyIndex ksn下标
     * @return byte[] ksn数据
     */
    @Override
    public byte[] getDukptKsn(int ksnKeyIndex) {
        // Overseas only; SP throws. Tag "34" with the index is answered by tag 0x33 0x35 and
        // answer code "00", followed by a 10-byte KSN at offset 5. Failures, including the
        // DeviceRTException thrown inside the try, are printed and give null.
        logger.debug("[getDukptKsn] dukptKeyIndex:" + ksnKeyIndex);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        byte[] ksn = null;
        try {
            byte[] msgType = {0x33, 0x34};// 发送“34”
            byte[] sendData = {(byte) ksnKeyIndex};
            byte[] rspData = transport.sendCommand(msgType, sendData, 2000, true);
            logger.debug(
                    "[getDukptKsn] rspCode:" + (rspData == null ? null : ISOUtils.hexString(rspData)));
            if (rspData == null || rspData[0] == ERROR_ANSWER_CODE) {
                throw new DeviceRTException(-103, "getDukptKsn failure,res="
                        + (rspData == null ? "null" : InnerUtils.hexString(rspData)));
            }
            transport.clearBuffer();
            if (Arrays.equals(new byte[] {rspData[0], rspData[1]}, new byte[] {0x33, 0x35})) {
                if (Arrays.equals(new byte[] {rspData[3], rspData[4]}, new byte[] {0x30, 0x30})) {
                    ksn = new byte[10]; // 返回10字节KSN
                    System.arraycopy(rspData, 5, ksn, 0, 10);
                    logger.debug("[getDukptKsn]ksn:" + ISOUtils.hexString(ksn));
                } else {
                    logger.error("[getDukptKsn] error code:"
                            + InnerUtils.hexString(new byte[] {rspData[3], rspData[4]}));
                }
            } else {
                logger.error("[getDukptKsn] message type error-------");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ksn;
    }

    /**
     * 获取外接模块类型
     *
     * @return 外接模块类型
     */
    @Override
    public String getExModuleType() {
        return "EXTERNAL_PINPAD";
    }

    @Override
    public String getInfo(String key) {
        logger.debug("[getInfo] key:" + key);
        // Keys are matched case-insensitively by upper-casing first; unknown keys return null.
        String k = key.toUpperCase();
        if ("VERSION".equals(k)) {
            return transport.readVersion();
        }

        if ("".equals(k)) {
            return this.getSn();
        }

        if ("BAUDRATE".equals(k)) {
            // BAUDRATE reads EXT_PARAM from the properties file, splits it on '|', and converts
            // the first field through Baudrate.valueOf to its numeric value; any failure is
            // printed.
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
            // PORTTYPE returns the second '|' field as it stands; a missing EXT_PARAM falls
            // through to null.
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
            // Reads the terminal's TUSN and derives an 8-character value from it and the optional
            // random text with the pad's SM4 key 255. A null version returns null before any
            // command is sent.
            logger.debug("[getTusnData] random: " + random);
            String version = getVersion();
            logger.debug("version: " + version);
            if (version == null || (!version.startsWith("") && !version.startsWith("")
                    && !version.startsWith("") && !version.startsWith(""))) {
                return null;
            }

            final int timeout = 2000;
            byte[] req = new byte[]{'6', '6'};
            // Tag "66" is answered by tag "67"; with answer code "00", byte 5 is the TUSN length
            // and the TUSN text follows from byte 6.
            byte[] res = this.transport.sendCommand(req, null, timeout, true);
            logger.debug("[getTusnData] respCode: " + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == ERROR_ANSWER_CODE) {
                throw new DeviceRTException(-103, "getTusnData failure, res=" +
                        (res == null ? "null" : InnerUtils.hexString(res)));
            }
            transport.clearBuffer();

            if (!Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{'6', '7'})) {
                logger.error("[getTusnData] message type error-------");
            } else if (Arrays.equals(new byte[]{res[3], res[4]}, new byte[]{0x30, 0x30})) {
                byte[] vtusn = new byte[res[5]];
                System.arraycopy(res, 6, vtusn, 0, res[5]);
                String tusn = new String(vtusn);
                logger.debug("[getTusnData] tusn:" + tusn);
                // The TUSN and random text are copied into a zero-filled 32-byte buffer and its
                // two halves XORed into 16 bytes, written as 32 hex characters; more than 32 bytes
                // of text makes the copy throw and the method return null.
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
                // The first 16 hex characters are encrypted in ECB with key 255; if that throws, a
                // TusnData with the TUSN and null as its third value is returned.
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
                    // The result is XORed with the last 16 hex characters and encrypted again; the
                    // first 8 hex characters of that cipher text form the returned value.
                    hexTEMP[i] = (byte) (s[i] ^ die[i + 16]);
                }
                // The first cipher result is zeroed as soon as it has been used.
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

        // Clears the working-key cache so keys are loaded afresh, keeps the parameters for
        // isRestructureCommand, initialises the transport, and rereads the model from it.
        this.loadedDesMode = -1;
        this.loadedMasterKeyIndex = -1;
        this.loadedKeySlot = -1;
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
        // Overseas only; SP throws. Tag "7g" with the index expects tag "7h" and answer code "00";
        // every failure, including the exception thrown inside the try, is printed and returns
        // false.
        logger.debug("[ksnIncrease] dukptKeyIndex:" + dukptKeyIndex);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] req = new byte[]{'7', 'g'};
            byte[] data = new byte[]{(byte) dukptKeyIndex};
            byte[] res = this.transport.sendCommand(req, data, 2000, true);
            logger.debug("[ksnIncrease] rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == ERROR_ANSWER_CODE) {
                throw new DeviceRTException(-103, "ksnIncrease failure,res=" +
                        (res == null ? "null" : InnerUtils.hexString(res)));
            }
            transport.clearBuffer();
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
        // Overseas only; SP throws. The request is the KEK index (0 for PLAIN, otherwise from
        // params), the IPEK index, DEFAULT_INDEX, a two-byte IPEK length, the IPEK, then the KSN:
        // 16 key bytes and a 10-byte KSN make 31 bytes.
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
                // Non-PLAIN modes read the KEK index from params, so a null params fails here, is
                // caught, and returns false.
                reqData[0] = (byte) params.getKekIndex();
            }
            reqData[1] = (byte) ipekIndex;
            reqData[2] = DEFAULT_INDEX;
            System.arraycopy(InnerUtils.intToBytes(data.length, 2, true), 0, reqData, 3, 2);
            System.arraycopy(data, 0, reqData, 5, data.length);
            System.arraycopy(ksn, 0, reqData, 5 + data.length, ksn.length);
            logger.debug("[loadIPEK]," + "reqData:" + InnerUtils.hexString(reqData));
            byte[] res = this.transport.sendCommand(req, reqData, 2000, true);
            logger.debug("[loadIPEK] rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] == ERROR_ANSWER_CODE) {
                throw new DeviceRTException(-103, "loadIPEK failure,res=" + (res ==
                        null ? "null" : InnerUtils.hexString(res)));
            }
            transport.clearBuffer();
            // Success needs tag "7d" and answer code "00"; anything else is logged and gives
            // false.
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
        // On SP the index must be 0 to 167 and the key non-null; the cache is cleared, then
        // CUSTOM_ENCRYPT goes to loadMasterKeyByMk and PLAIN to loadMasterKey2. On SP_OVERSEAS
        // both modes send tag "50", differing only in the KEK byte.
        if (model == PinpadModel.SP) {
            if (masterIndex < 0 || masterIndex > 167) {
                logger.error("[loadMasterKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            if (inputData == null) {
                logger.error("[loadMasterKey] Parameter error, master key is null.");
                return false;
            }
            this.loadedDesMode = -1;
            this.loadedMasterKeyIndex = -1;
            this.loadedKeySlot = -1;
            this.workingKeyType = null;
            switch (mkMode) {
                case CUSTOM_ENCRYPT:
                    // Without extra parameters the KEK index is DEFAULT_INDEX, and a null
                    // algorithm means DES.
                    int kekIndex = loadMKExtParams == null ? DEFAULT_INDEX : loadMKExtParams.getKekIndex();
                    algorithmMode = algorithmMode == null ? AlgorithmMode.DES : algorithmMode;
                    if (!loadMasterKeyByMk(algorithmMode, inputData, masterIndex, kekIndex)) {
                        logger.error("[loadMasterKey]load CUSTOM_ENCRYPT master key failure.");
                        return false;
                    }
                    return true;
                case PLAIN:
                    if (!loadMasterKey2(inputData, masterIndex)) {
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
                    // The request is the KEK index, an algorithm code (AES 1, DES 2, SM4 3,
                    // otherwise 2), the fixed 0x03, the master index, a two-byte key length, the
                    // key, and the first 3 check-value bytes when at least 3 are given: 16 key
                    // bytes with a check value make 25. loadWorkingKey sends the same tag with 0,
                    // 1 or 2 in byte 2.
                    byte[] sendData = new byte[6 + inputData.length];
                    if (checkValue != null && checkValue.length >= 3) {
                        sendData = new byte[6 + inputData.length + 3];
                    }
                    int kekIndex1 = loadMKExtParams == null ? DEFAULT_INDEX : loadMKExtParams.getKekIndex();
                    sendData[0] = (byte) kekIndex1;
                    switch (algorithmMode == null ? AlgorithmMode.DES : algorithmMode) {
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
                    byte[] recv = this.transport.sendCommand(send, sendData, 2000, true);
                    if (recv == null || recv[0] == ERROR_ANSWER_CODE) {
                        logger.error("[loadMasterKey]load encry master key failed,res="
                                + (recv == null ? "null" : InnerUtils.hexString(recv)));
                        return false;
                    }
                    transport.clearBuffer();
                    if (!Arrays.equals(new byte[]{recv[0], recv[1]}, new byte[]{})) {
                        logger.error("[loadMasterKey]load master key failure,res=" +
                                (recv == null ? "null" : InnerUtils.hexString(recv)));
                    } else if (Arrays.equals(new byte[]{recv[3], recv[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("[loadMasterKey]load master key success");
                        return true;
                    } else {
                        // Answer codes 02, 42, 43, 45 and 46 get names in the log; other codes are
                        // logged as "Error".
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
                    // PLAIN uses KEK byte 0; the rest of the request matches CUSTOM_ENCRYPT.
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
                    recv = this.transport.sendCommand(send, sendData, 2000, true);
                    if (recv == null || recv[0] == ERROR_ANSWER_CODE) {
                        logger.error("[loadMasterKey]load master key failed,res=" + (recv == null ? "null"
                                : InnerUtils.hexString(recv)));
                        return false;
                    }
                    transport.clearBuffer();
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
        // Loads an RSA public key given as modulus and exponent. modulusByteLength and the actual
        // modulus length are both sent as two-byte fields, followed by the modulus, a two-byte
        // exponent length, the exponent and four zero bytes.
        byte keyIndex = (byte) index;
        byte[] tempByte = InnerUtils.intToBytes(modulusByteLength, 2, true);
        logger.debug("[loadRSA] keyLength:" + (tempByte == null ? null : ISOUtils.hexString(tempByte)));
        byte[] moduleLenBytes = InnerUtils.intToBytes(modulus.length, 2, true);
        logger.debug("[loadRSA] moduleLen:" + (moduleLenBytes == null ? null : ISOUtils.hexString(moduleLenBytes)));
        byte[] exponentLen = InnerUtils.intToBytes(exponent.length, 2, true);
        logger.debug("[loadRSA] exponentLen:" + (exponentLen == null ? null : ISOUtils.hexString(exponentLen)));
        if (model == PinpadModel.SP) {
            try {
                // The SP request adds two command bytes, the index and two trailer bytes: a
                // 256-byte modulus with a 3-byte exponent gives 274 bytes.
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
                byte[] res = this.transport.sendCommand(null, reqData, 2000, true);
                if (res == null) {
                    logger.error("[loadRSA] oversea sp100 loadRSA()" + "---Serial port communication failure");
                    return false;
                }
                res = this.transport.exchange(new byte[]{}, 2000);
                // A last byte of 0xAA means loaded; other replies and any exception fall through
                // to false.
                if (Arrays.equals(new byte[]{res[res.length - 1]}, new byte[]{(byte) 0xaa})) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            byte[] req = new byte[]{'7', 'i'};
            // The overseas request under tag "7i" has no command or trailer bytes: the same
            // 256-byte modulus and 3-byte exponent give 270 bytes, and success is a first reply
            // byte of ACK.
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
            byte[] res = this.transport.sendCommand(req, reqData, 2000, true);
            logger.debug("[loadRSA] load rsa rspCode:" + (res == null ? null : ISOUtils.hexString(res)));
            if (res == null || res[0] != PinpadTransport.ACK) {
                logger.error("[loadRSA] load RSA failure,response code:" + (res == null ? "null" :
                        InnerUtils.hexString(res)));
                return false;
            }
            transport.clearBuffer();
            return true;
        }
        return false;
    }

    @Override
    public boolean loadWorkingKey(WorkingKeyType wkType, AlgorithmMode algorithmMode, int masterKeyIndex, int workingKeyIndex, byte[] wkECB, byte[] checkData) {
        logger.debug("[loadWorkingKey] wkType:" + wkType + "; algorithmMode:" + algorithmMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);
        // On SP only MAC keys go to the pad at once, into activeKeySlot; PIN and track keys are
        // only written to the key file and loaded later by startPinInput, decrypt and
        // activeAndLoadWK.
        if (model == PinpadModel.SP) {
            if (masterKeyIndex < 0 || masterKeyIndex > 167) {
                logger.error("[loadWorkingKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            // Clearing the cache makes the next load resend its key even if it matches the cached
            // one.
            loadedDesMode = -1;
            this.loadedMasterKeyIndex = -1;
            loadedKeySlot = -1;
            this.workingKeyType = null;
            boolean res = false;
            switch (wkType) {
                case MAC:
                    switch (algorithmMode) {
                        case DES:
                            res = loadWorkingKey2(0x31, masterKeyIndex, activeKeySlot, wkECB, WorkingKeyType.MAC);
                            // With a check value, the result of the KCV check replaces the load
                            // result.
                            if (null != checkData && checkData.length > 0) {
                                res = checkMacKcv(masterKeyIndex, activeKeySlot, AlgorithmMode.DES, ISOUtils.hexString(checkData));
                            }
                            // The MAC key is written to the file whichever way the load and check
                            // went.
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
                            // Track key 199 is stored as DATAENCRY, which activeAndLoadWK and
                            // decrypt read for working index 199; any other index is stored as
                            // TRACK.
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

            // A key type with no case leaves res false, and the call fails.
            if (!res) {
                logger.error("[loadWorkingKey] Load working key failure.");
                return false;
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            byte[] overseasReq = new byte[]{0x35, 0x30};
            byte[] lengthBytes;
            // The overseas request is the master index, an algorithm code (AES 1, DES 2, SM4 3,
            // otherwise 2), the key type (PIN 0, MAC 1, TRACK 2), the working index, a two-byte
            // key length, the key and up to 3 check-value bytes: a 16-byte key with a check value
            // makes 25 bytes.
            byte[] reqData = new byte[wkECB.length + 6];
            if (checkData != null && checkData.length >= 3) {
                reqData = new byte[wkECB.length + 6 + 3];
            }
            reqData[0] = (byte) masterKeyIndex;
            switch (algorithmMode) {
                case AES:
                    reqData[1] = 1;
                    break;
                case DES:
                    reqData[1] = 2;
                    break;
                case SM4:
                    reqData[1] = 3;
                    break;
                default:
                    reqData[1] = 2;
                    break;
            }


            switch (wkType) {
                case PIN:
                    reqData[2] = 0;
                    break;
                case MAC:
                    reqData[2] = 1;
                    break;

                case TRACK:
                    reqData[2] = 2;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this workingkey type");
            }
            reqData[3] = (byte) workingKeyIndex;
            lengthBytes = InnerUtils.intToBytes(wkECB.length, 2, true);
            System.arraycopy(lengthBytes, 0, reqData, 4, lengthBytes.length);
            System.arraycopy(wkECB, 0, reqData, 6, wkECB.length);
            if (checkData != null && checkData.length >= 3) {
                System.arraycopy(checkData, 0, reqData, (wkECB.length + 6), 3);
            }

            byte[] respdata = transport.sendCommand(overseasReq, reqData, 2000, true);
            if (respdata == null || respdata[0] == ERROR_ANSWER_CODE) {
                logger.error("[loadWorkingKey]load working key failed,res=" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));
                return false;
            }
            transport.clearBuffer();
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
            // On SP, empty input returns null; the request is two command bytes, the key index, a
            // two-byte length, the data and two trailer bytes.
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
            byte[] resp = transport.sendCommand(null, baseReq, 2000, true);
            if (resp == null) {
                logger.error("[rsaEncryDecry] Serial port communication failure");
                return null;
            }
            logger.debug("[rsaEncryDecry] rsa-respData1:" + ISOUtils.hexString(resp));
            byte[] respdata = transport.exchange(new byte[]{}, 2000);
            logger.debug("[rsaEncryDecry] rsa-respData2:" + ISOUtils.hexString(respdata));
            logger.debug("[rsaEncryDecry] the result：" + (respdata == null ? "null" : InnerUtils.hexString(respdata)));

            if (respdata == null) return null;
            byte[] dealRespData = new byte[2];//数据
            // The SP reply starts with 0xC0 0x02, then a two-byte error code that must be zero, a
            // two-byte length at offset 4 and data from 6; the length must equal the bytes
            // actually received after those 6.
            System.arraycopy(respdata, 0, dealRespData, 0, 2);
            //判断是否为EG消息类型
            if (Arrays.equals(dealRespData, new byte[]{(byte) 0xC0, 0x02})) {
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
                    // Inside the data, a single byte 0x55 means the pad refused; otherwise byte 0
                    // is a result code, bytes 1-2 a length, and the rest must be exactly that
                    // long. For 131 data bytes the length field must read 128.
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
            // Overseas uses tag 0x37 0x6B with the index, a two-byte length and the data; the
            // reply must carry tag 0x37 0x6C and answer code "00", with a two-byte length at 5-6
            // and the result from byte 7.
            byte[] reqCode = new byte[]{0x37, 0x6b};
            int length = 2;
            byte[] baseReq = new byte[1 + length + data.length];
            baseReq[0] = (byte) keyIndex;
            byte[] lenBt = InnerUtils.intToBytes(data.length, length, true);
            System.arraycopy(lenBt, 0, baseReq, 1, lenBt.length);
            System.arraycopy(data, 0, baseReq, 1 + lenBt.length, data.length);
            logger.debug("[rsaEncryDecry] rsa encry reqData:" + ISOUtils.hexString(baseReq));
            byte[] rsaResp = transport.sendCommand(reqCode, baseReq, 2000, true);
            logger.debug("[rsaEncryDecry] rsa encry rspCode:" + (rsaResp == null ? null : ISOUtils.hexString(rsaResp)));

            if (rsaResp == null || rsaResp[0] == ERROR_ANSWER_CODE)
                throw new DeviceRTException(-103, "RSA Encryption data failure,res=" +
                        (rsaResp == null ? "null" : InnerUtils.hexString(rsaResp)));
            transport.clearBuffer();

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
            // A null or empty list returns false before the model is looked at.
            if (null == inputData || inputData.size() < 1) {
                logger.error("[showMessage] inputData should not be null");
                return false;
            }

            if (model == PinpadModel.SP) {
                // SP writes each non-empty entry as its own line command, numbering lines from
                // DEFAULT_INDEX upward; empty or null entries are skipped without using a number.
                byte[] baseReq = {0x1B, 0x44, 0, 0, 0};
                byte[] respData = null;
                int index = DEFAULT_INDEX;
                for (byte[] inputD : inputData) {
                    if (null == inputD || inputD.length <= 0) {
                        continue;
                    }
                    // The text starts at offset 3, over the two zero bytes copied from baseReq,
                    // and the request ends with two trailer bytes, so each request is 5 bytes
                    // longer than its text.
                    byte[] finalReqData = new byte[5 + inputD.length];
                    baseReq[2] = ("" + index).getBytes("")[0];
                    index++;
                    System.arraycopy(baseReq, 0, finalReqData, 0, baseReq.length);
                    System.arraycopy(inputD, 0, finalReqData, 3, inputD.length);
                    finalReqData[finalReqData.length - 2] = 0x0D;
                    finalReqData[finalReqData.length - 1] = 0x0A;
                    respData = transport.sendCommand(null, finalReqData, 2000, true);
                    if (respData == null) {
                        logger.error("[showMessage] Serial port communication failure");
                        return false;
                    }
                    respData = transport.exchange(new byte[]{}, 2000);
                    logger.debug("[showMessage] rspShowMsgCode=" + (respData == null ? null : InnerUtils.hexString(respData)));
                    // The first reply that does not end in 0xAA stops the loop and returns false;
                    // later lines are not sent.
                    if (null != respData && !Arrays.equals(new byte[]{respData[respData.length - 1]}, new byte[]{(byte) 0xAA}))
                        return false;
                }
                return true;
            } else if (model == PinpadModel.SP_OVERSEAS) {
                // SP_OVERSEAS picks between two display commands by the default locale's country.
                String country = Locale.getDefault().getCountry();
                boolean res = country.equalsIgnoreCase("");
                if (res) {

                    byte[] reqCode = new byte[]{0x38, 0x34};
                    if (inputData == null) {
                        return false;
                    }
                    byte[] baseReq = null;
                    // Lists of more than two entries match neither size and end in false without
                    // sending.
                    if (inputData.size() == 1) {
                        // 01 00 00, 2-byte text length, text
                        if (inputData.get(0) == null || inputData.get(0).length < 0) {
                            return false;
                        }
                        // The request is five bytes longer than the text; a reply starting with
                        // ACK is success.
                        baseReq = new byte[5 + inputData.get(0).length];
                        baseReq[0] = 0x01;
                        baseReq[1] = 0x00;
                        baseReq[2] = 0x00;
                        byte[] length = InnerUtils.intToBytes(inputData.get(0).length, 2, true);
                        System.arraycopy(length, 0, baseReq, 3, length.length);
                        System.arraycopy(inputData.get(0), 0, baseReq, 5, inputData.get(0).length);
                        byte[] respData = transport.sendCommand(reqCode, baseReq, 2000, true);
                        if (respData != null && respData[0] == PinpadTransport.ACK) {
                            return true;
                        } else {
                            logger.error("[showMessage] failure, the result:" + (respData == null ? "null" : InnerUtils.hexString(respData)));
                        }
                    } else if (inputData.size() == 2) {
                        // two lines are separated by 0x1C
                        if (inputData.get(0) != null && inputData.get(0).length >= 0) {
                            if (inputData.get(1) != null && inputData.get(1).length >= 0) {
                                // The length covers both texts and the 0x1C between them, so "AB"
                                // and "CDE" give length 6 and an 11-byte request. A null second
                                // line sends the first alone, and a null first line sends 0x1C
                                // followed by the second.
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
                        byte[] respData = transport.sendCommand(reqCode, baseReq, 2000, true);
                        if (respData != null && respData[0] == PinpadTransport.ACK) {
                            return true;
                        } else {
                            logger.error("[showMessage] failure, the result:" + (respData == null ? "null" : InnerUtils.hexString(respData)));
                        }

                    }
                } else {
                    // each line is followed by a 0x1C separator
                    byte[] reqCode = new byte[]{0x33, 0x43};
                    byte[] baseReq = null;
                    // offset is the total length so far; each step reallocates finalReqData at
                    // that length and copies the previous bytes in. For ["AB", null, "C"] the
                    // result is A B 1C 1C C 1C, six bytes, sent under tag 0x33 0x43.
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
                byte[] respData = transport.sendCommand(reqCode, finalReqData, 2000, true);
                if (respData != null && respData[0] == PinpadTransport.ACK) {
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

    @Override
    public boolean showMessage(List<String> inputData, MessageExtParams messageExtParams) {
        try {
            // Overseas only: SP throws, and the firmware version, compared as a plain string, must
            // not sort before "V04.00.03"; a null version skips that check.
            if ((inputData == null) || (inputData.size() < 1)) {
                logger.error("[showMessage] inputData should not be null.");
                return false;
            }

            if (model == PinpadModel.SP) {
                throw new UnsupportedOperationException("Don't support this method [showMessage2].");
            } else if (model == PinpadModel.SP_OVERSEAS) {
                String version = getVersion();
                if (version != null) {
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
                // Each line is cut to 16 display columns by splitByCharWidth and rendered to 16x16
                // dot data by FontUtils, which needs the Context. Only the first one or two
                // entries are drawn; a longer list draws nothing and sends two empty lines.
                FontUtils fontUtils = new FontUtils();
                CodedText codedText;
                if (inputData.size() == 1) {
                    if ((inputData.get(0) != null) && (inputData.get(0).length() > 0)) {

                        // 显示第一行字符串
                        codedText = splitByCharWidth(inputData.get(0));
                        line1 = fontUtils.getDot_16x16(context, codedText.getText());
                        line1Len = codedText.getWidth();

                        logger.debug("[showMessage] line1Len:" + line1Len + ", line1:" + codedText.getText()
                                + ", dot:" + ISOUtils.hexString(line1));
                    }

                } else if (inputData.size() == 2) {
                    if ((inputData.get(0) != null) && (inputData.get(0).length() > 0)) {

                        // 显示第一行字符串
                        codedText = splitByCharWidth(inputData.get(0));
                        line1 = fontUtils.getDot_16x16(context, codedText.getText());
                        line1Len = codedText.getWidth();

                        logger.debug("[showMessage] line1Len:" + line1Len + ", line1:" + codedText.getText()
                                + ", dot:" + ISOUtils.hexString(line1));
                    }

                    if ((inputData.get(1) != null) && (inputData.get(1).length() > 0)) {

                        // 显示第二行字符串
                        codedText = splitByCharWidth(inputData.get(1));
                        line2 = fontUtils.getDot_16x16(context, codedText.getText());
                        line2Len = codedText.getWidth();

                        logger.debug("[showMessage] line2Len:" + line2Len + ", line2Len:" + codedText.getText()
                                + ", dot:" + ISOUtils.hexString(line2));
                    }
                }
                // Layout: two length bytes, line 1 dots, 0x1C, line 2 dots, 0x1C. A 32-byte first
                // line with an empty second line gives 36 bytes, with separators at 34 and 35.
                // Each getWidth value is cast to a single byte.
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

                // Success is a reply starting with ACK, after which the buffer is cleared.
                byte[] result = transport.sendCommand(cmd, data, 2000, true);
                if (result == null || result[0] != PinpadTransport.ACK) {
                    logger.error("[showMessage] Show message failure, the result:" + (result == null ? "null" : InnerUtils.hexString(result)));
                    return false;
                }
                transport.clearBuffer();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        // The last request's PAN and parameters. The background thread works on its own copies
        // (below), so a second call made before it has used them does not change them.
        extParams = pinpadExtParams;
        pan = extPan;

        // The whole entry runs on a new thread, so this method returns at once and every result
        // arrives through pinInputListener.
        Thread thread = new Thread(new Runnable() {
            private PinpadExtParams extParams = pinpadExtParams;
            private String pan = extPan;

            @Override
            public void run() {
                logger.debug("[startExternalPinInput] pinpadModel:" + model);
                logger.debug("[startExternalPinInput] keyManagement:" + keyManagement + "; algorithmMode:" + algorithmMode + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex:" + workingKeyIndex);
                logger.debug("[startExternalPinInput] extPan length:" + (pan == null ? null : pan.length()) + "; timeOut:" + timeOut + ": pinInputListener:" + pinInputListener + "; pinpadExtParams:" + extParams);

                // With no parameters, the account type follows whether a PAN was given, and the
                // constructor gets 0 and 6 as its other arguments.
                if (extParams == null) {
                    if (pan == null) {
                        extParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT,0, 6);
                    } else {
                        extParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT,0, 6);
                    }
                }

                // The SP model supports only MKSK with DES or SM4. Any other combination ends in
                // onError; a model other than SP and SP_OVERSEAS ends the thread with no callback.
                if (model == PinpadModel.SP) {
                    if ((keyManagement == KeyManagement.MKSK) && (algorithmMode == AlgorithmMode.DES)) {
                        // Both SP branches call startPinInput synchronously on this thread with
                        // mode 49 or 50; without account use the PAN is dropped, so startPinInput
                        // substitutes zeros.
                        if (extParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
                            try {
                                startPinInput(49, extParams.getInputMinLen(), extParams.getInputMaxLen(),
                                        masterKeyIndex, pan, timeOut, pinInputListener);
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
                                        masterKeyIndex, pan, timeOut, pinInputListener);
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
                        pinInputListener.onError(-1, "Don`t support this key manage type or algorithm");
                    }
                } else if (model == PinpadModel.SP_OVERSEAS) {
                    // 设置密码范围
                    if (extParams != null && extParams.getPwdRange() != null) {
                        byte cmd[] = new byte[2];
                        byte data[], result[];
                        cmd[0] = 0x42;
                        cmd[1] = 0x48;
                        data = extParams.getPwdRange();
                        int len = data.length > 12 ? 12 : data.length;
                        byte[] datax = new byte[len + 1];
                        datax[0] = (byte) len;
                        System.arraycopy(data, 0, datax, 1, len);

                        result = transport.sendCommand(cmd, datax, timeOut * 1000 + 1000, true);
                        logger.debug("startExternalPinInput: reqData=" + InnerUtils.hexString(datax));
                        if ((result == null) || (result[0] == ERROR_ANSWER_CODE)) {
                            pinInputListener.onError(-103, "set pwd range,res="
                                    + (result == null ? "null" : InnerUtils
                                    .hexString(result)));
                            return;
                        }
                        logger.debug("set pwdrange ....." + (result == null ? "null" : ISOUtils.hexString(result)));
                        transport.clearBuffer();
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

                    // A missing PAN becomes 16 zeros; a PAN under 13 characters is parsed as a
                    // number and zero-padded to 13 digits, so "12345" becomes "0000000012345".
                    if ((pan == null) || ("".equals(pan))) {
                        logger.debug("[startExternalPinInput]Don't have pan.");
                        pan = "0000000000000000";
                    }
                    if (pan.length() < 13) {
                        long panlong = Long.parseLong(pan);
                        pan = String.format(Locale.CHINA, "%013d", panlong);
                        logger.debug("[startExternalPinInput] padding pan length: " + pan.length());
                    }

                    byte[] clearPan = pan.getBytes();

                    byte[] cmd = new byte[]{0x33, 0x32};
                    byte[] data;
                    byte[] result;

                    byte[] firstLine = null;
                    byte[] secondLine = null;
                    byte[] thirdLine = null;
                    byte[] fourthLine = null;

                    try {
                        // The four display lines come from the caller's pinpadExtParams, encoded
                        // in GB2312; an encoding failure is printed and leaves the lines not yet
                        // converted null.
                        if (pinpadExtParams.getFirstLineMessage() != null) {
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

                    // The request is 14 bytes plus the PAN and line texts: key index, key-system
                    // byte, 0, the PAN, 0x1C, six setting bytes, then each line followed by 0x1C.
                    // A 16-digit PAN with no lines makes 30 bytes.
                    data = new byte[14 + clearPan.length + lineMessageLength];
                    data[0] = (byte) workingKeyIndex;

                    // MKSK and IBM3624 put 0 for DES, 3 for SM4 and 2 for AES in byte 1; DUKPT
                    // puts 1, and any other key system ends with onError.
                    switch (keyManagement) {
                        case MKSK:
                        case IBM3624:
                            // 使用主密钥方式
                            data[1] = 0x00;
                            switch (algorithmMode) {
                                case SM4:
                                    data[1] = 0x03;
                                    break;
                                case AES:
                                    data[1] = 0x02;
                                    break;

                                case DES:
                                default:
                                    break;
                            }
                            break;
                        case DUKPT:
                            data[1] = 0x01;
                            break;
                        default:
                            logger.error("--------Don`t support this key manage type.---------");
                            pinInputListener.onError(-1, "Don`t support this key manage type.");
                            return;
                    }
                    data[2] = 0x00;

                    logger.debug("[startExternalPinInput] clearPan length：" + clearPan.length);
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
                    // The maximum PIN length and timeOut are each written as a single byte.
                    data[8 + clearPan.length] = (byte) timeOut;
                    // Byte 9 after the PAN is a code picked by algorithm and key system: SM4 gives
                    // 8 for IBM3624 and 6 otherwise, the other algorithms 7 for IBM3624 and 0
                    // otherwise.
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
                    // Each separator's position adds up the lengths of the lines before it, so an
                    // absent line still leaves its 0x1C in place.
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
                    if (pinpadExtParams != null && pinpadExtParams.isKeyPress()) {
                        try {
                            // Key-press mode: the request is sent with send, then single bytes are
                            // read until an ACK arrives, up to 20 tries of a 2000 ms read and a
                            // 100 ms sleep each.
                            transport.send(cmd, data);
                            int limit = 0;
                            byte[] respCode0 = new byte[1];
                            do {
                                limit++;
                                transport.read(respCode0, respCode0.length, 2000);
                                TimeUnit.MILLISECONDS.sleep(100);
                            } while (respCode0[0] != PinpadTransport.ACK && limit != 20);
                            if (respCode0[0] != PinpadTransport.ACK) {
                                pinInputListener.onError(-1, "Input pin failure,res1=" + ISOUtils.hexString(respCode0));
                                return;
                            }
                            boolean flag = true;
                            // Each round sends tag 0x36 0x67 with 0x03 and waits for ACK for up to
                            // timeOut / 2 tries, so a 60-second timeout allows 30; running out of
                            // tries reports onTimeout.
                            do {
                                // 发送查询按键按下
                                cmd = new byte[]{0x36, 0x67};
                                data = new byte[1];
                                data[0] = 0x03;
                                transport.send(cmd, data);
                                respCode0 = new byte[1];
                                limit = 0;
                                do {
                                    limit++;
                                    transport.read(respCode0, respCode0.length, 2000);
                                    TimeUnit.MILLISECONDS.sleep(100);
                                } while (respCode0[0] != PinpadTransport.ACK && limit != timeOut / 2);
                                if (respCode0[0] != PinpadTransport.ACK) {
                                    if (limit == timeOut / 2) {
                                        logger.debug("onTimeout");
                                        pinInputListener.onTimeout();
                                        return;
                                    }
                                    pinInputListener.onError(-1, "Input pin failure,res2=" + ISOUtils.hexString(respCode0));
                                    return;
                                }
                                byte[] respCode1 = new byte[25];
                                // The 25-byte event reply may still begin with the ACK; if so, it
                                // is shifted left by one and one more byte is read to fill its
                                // end.
                                transport.read(respCode1, respCode1.length, 3000);
                                if (respCode1[0] == PinpadTransport.ACK) {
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
                                // An error byte at the start just starts the next round; otherwise
                                // bytes 3-4 must be 0x36 0x68 and byte 7 is the key code.
                                if (respCode1[0] == ERROR_ANSWER_CODE) {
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
                                // 0x08 reports onBackspace and 0x2A onKeyPress and keep polling;
                                // 0x0D, 0x1B and 0x70 end the loop so the final reply can be read;
                                // other codes keep polling.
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
                        // The final reply is read into 32 bytes with a 100 ms timeout and its
                        // first 3 bytes dropped, leaving 29 bytes that are parsed below.
                        byte[] reply = new byte[32];
                        result = new byte[reply.length - 3];
                        transport.read(reply, reply.length, 100);
                        System.arraycopy(reply, 3, result, 0, reply.length - 3);
                        logger.debug("respCode2 length: " + result.length);
                    } else {
                        // Without key-press events the request waits timeOut * 1000 + 1000 ms for
                        // the pad's single answer.
                        result = transport.sendCommand(cmd, data, timeOut * 1000 + 1000, true);
                    }
                    if ((result == null) || (result[0] == ERROR_ANSWER_CODE)) {
                        logger.error("Input pin failure,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                        pinInputListener.onError(-1, "Input pin failure,res="
                                + (result == null ? "null" : InnerUtils
                                .hexString(result)));
                        return;
                    }
                    transport.clearBuffer();
                    // A reply tag of 0x33 0x33 with answer code "00" carries a key value at byte 5
                    // and the PIN length at byte 6: 0x36 is cancel, and 0x30 with length 0 is
                    // confirm with no digits.
                    if (Arrays.equals(new byte[]{result[0], result[1]}, new byte[]{0x33, 0x33})) {
                        if (Arrays.equals(new byte[]{result[3], result[4]}, new byte[]{0x30, 0x30})) {

                            byte pinLen;
                            byte[] pinBlock;
                            byte[] ksn = null;
                            logger.debug("[startExternalPinInput] Input pin successful，key value" + result[5]);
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

                            // The PIN block is 8 bytes, or 16 for SM4, from byte 7; for DUKPT a
                            // 10-byte KSN follows it, e.g. bytes 15 to 24 after a DES block.
                            // onFinish receives the block length, not the PIN length.
                            pinBlock = new byte[algorithmMode == AlgorithmMode.SM4 ? 16 : 8];
                            if (pinLen > 0) {
                                System.arraycopy(result, 7, pinBlock, 0, pinBlock.length);
                                logger.debug("[startExternalPinInput] Get pin，response length:" + pinBlock.length);

                            } else {
                                pinBlock = new byte[0];
                            }

                            if (keyManagement == KeyManagement.DUKPT) {
                                ksn = new byte[10];
                                System.arraycopy(result, pinBlock.length + 7, ksn, 0, 10);
                            }

                            pinInputListener.onFinish(pinBlock.length, pinBlock, ksn);

                        } else {
                            logger.error("[startExternalPinInput] Input pin failure");
                            String errorInfo;
                            String errorCode = new String(new byte[]{result[3], result[4]});
                            // Answer code 04 is reported as a cancel and 01 as a timeout; the
                            // other codes become onError with -103.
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
        thread.start();
    }

    @Override
    public void startOfflinePinInput(final int keyIndex, final AlgorithmMode mode, final int timeout, final byte[] modulus, final byte[] exponent,
                                     final PinInputListener listener, @Nullable final PinpadExtParams params) {
        // Runs on a new thread; every exception, including the UnsupportedOperationException for
        // SP, ends in onError(-1) with the exception's text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.debug("[startOfflinePinInput] algorithmMode:"+mode);
                    logger.debug("[startOfflinePinInput]"+",keyIndex:"+keyIndex+";timeout:"+timeout+
                            ";pinInputListener:"+listener+";pinpadExtParams:"+params+";modulus:"+
                            (null == modulus ? null :(ISOUtils.hexString(modulus)+";exponent:"+(null == exponent ? null : ISOUtils.hexString(exponent))))
                    );

                    if(model == PinpadModel.SP){
                        logger.error("[startOfflinePinInput] unsupport this operation");
                        throw new UnsupportedOperationException("unsupport this operation");
                    }

                    if(model==PinpadModel.SP_OVERSEAS){

                        // Two request forms exist, chosen by the firmware version: the first uses
                        // tag 0x64 0x41, the second tag 0x64 0x38.
                        String version = getVersion();
                        String versionMin = "" ;
                        if (version != null && version.startsWith("") && versionMin.compareTo(version) <= 0){
                            logger.debug("[startOfflinePinInput]version:"+version);

                            byte[] cmd= {0x64, 0x41};
                            int reqDataLen = 6;
                            byte[] tipMsg = null;
                            if(params!=null && null != params.getTipMsg()){
                                tipMsg = params.getTipMsg();
                                reqDataLen = 6+tipMsg.length;
                            }
                            // Base request: maximum length (default 12), a two-byte timeout, a
                            // modulus-length byte, an exponent-length byte and a tip-length byte,
                            // six bytes in all, with tip text after them when given.
                            byte[] reqData = new byte[reqDataLen];
                            byte inputMaxLen = 12;
                            if(params!=null && params.getInputMaxLen()>0){
                                inputMaxLen = (byte)params.getInputMaxLen();
                            }
                            byte[] timeOutBytes = InnerUtils.intToBytes(timeout, 2, true);
                            reqData[0] = inputMaxLen;
                            System.arraycopy(timeOutBytes, 0, reqData, 1, 2);
                            reqData[3] = 0;
                            reqData[4] = 0;
                            reqData[5] = 0;
                            if(tipMsg!=null && tipMsg.length>0){
                                reqData[5] = (byte)tipMsg.length;
                                System.arraycopy(tipMsg, 0, reqData, 6, tipMsg.length);
                            }
                            logger.debug("[startOfflinePinInput] timeOutBytes:"+(null == timeOutBytes ? null :ISOUtils.hexString(timeOutBytes)));
                            logger.debug("[startOfflinePinInput] modulus:"+(null == modulus ? null :ISOUtils.hexString(modulus))+"; exponent:" + (null == exponent ? null : ISOUtils.hexString(exponent)));
                            // With both keys the lengths sit before their data: a 128-byte modulus
                            // and 3-byte exponent give a 137-byte request, with 128 at byte 3, the
                            // exponent length at 132 and the tip length at 136. With only one key,
                            // the other's length byte is 0.
                            if(exponent != null && null != modulus){
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length + "; exponent.length:" + exponent.length);
                                byte modulusLen = (byte)modulus.length;
                                byte exponentLen= (byte)exponent.length;
                                reqData = new byte[reqDataLen + modulus.length + exponent.length];
                                reqData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, reqData, 1, 2);
                                reqData[3] = modulusLen;
                                System.arraycopy(modulus,0,reqData,4,modulus.length);
                                reqData[modulus.length+4]=exponentLen;
                                System.arraycopy(exponent,0,reqData,modulus.length+5,exponent.length);
                                if(tipMsg!=null && tipMsg.length>0){
                                    reqData[modulus.length+5+exponent.length]=(byte)tipMsg.length;
                                    System.arraycopy(tipMsg,0,reqData,modulus.length+6+exponent.length,tipMsg.length);
                                }else{
                                    reqData[modulus.length+5+exponent.length]=0;
                                }
                            }else if(exponent != null && (null == modulus || modulus.length <= 0)){
                                reqData = new byte[reqDataLen + exponent.length];
                                logger.debug("[startOfflinePinInput] exponent.length:"+exponent.length);
                                byte exponentLen= (byte)exponent.length;
                                reqData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, reqData, 1, 2);
                                reqData[3] = 0;
                                reqData[4] = exponentLen;
                                System.arraycopy(exponent,0,reqData,5,exponent.length);
                                if(tipMsg!=null && tipMsg.length>0){
                                    reqData[exponent.length + 5] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, reqData, exponent.length + 6, tipMsg.length);
                                }else{
                                    reqData[exponent.length + 5] = 0;
                                }
                            }else if(null != modulus && (exponent==null || exponent.length <= 0)){
                                reqData = new byte[reqDataLen + modulus.length];
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length);
                                byte modulusLen= (byte)modulus.length;
                                reqData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, reqData, 1, 2);
                                reqData[3] = modulusLen;
                                System.arraycopy(modulus,0,reqData,4,modulus.length);
                                reqData[modulus.length+4]=0;
                                if(tipMsg!=null && tipMsg.length>0){
                                    reqData[modulus.length + 5] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, reqData, modulus.length + 6, tipMsg.length);
                                }else{
                                    reqData[modulus.length + 5] = 0;
                                }
                            }
                            logger.debug("[startOfflinePinInput] reqData :" + ISOUtils.hexString(reqData));
                            byte[] inputPinRes = transport.sendCommand(cmd, reqData, (timeout*1000+1000), true);
                            if(null == inputPinRes || inputPinRes[0] == ERROR_ANSWER_CODE){
                                throw new DeviceRTException(-103, "Input pin failure,res="+(null == inputPinRes ? "null":InnerUtils.hexString(inputPinRes)));
                            }else{
                                transport.clearBuffer();
                                if (Arrays.equals(new byte[]{inputPinRes[0], inputPinRes[1]}, new byte[]{})) {
                                    if (Arrays.equals(new byte[]{inputPinRes[3], inputPinRes[4]}, new byte[]{0x30, 0x30})) {
                                        logger.debug("[startOfflinePinInput]Input pin successful，key value" + inputPinRes[5]);
                                        if (Arrays.equals(new byte[]{inputPinRes[5]}, new byte[]{0x36})) {
                                            logger.info("[startOfflinePinInput]Press cancel key");
                                            listener.onCancel();
                                            return;
                                        } else if (Arrays.equals(new byte[]{inputPinRes[5]}, new byte[]{0x30}) && (inputPinRes[6] == 0)) {
                                            logger.debug("[startOfflinePinInput]Press confirmation key");
                                            listener.onFinish(0, new byte[0], null);
                                            return;
                                        }
                                        // A successful reply reports the two bytes at offset 5
                                        // with length 2.
                                        int pinLen = 2;
                                        logger.debug("[startOfflinePinInput]Password length:" + pinLen);
                                        byte[] pinBytes = new byte[pinLen];
                                        System.arraycopy(inputPinRes, 5, pinBytes , 0, pinBytes.length);
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(pinBytes));
                                        listener.onFinish(2, pinBytes, null);
                                        return;
                                    } else {
                                        logger.debug("[startOfflinePinInput] Input pin failure");
                                        String errorInfo = "Error";
                                        String commSysBytes = new String(new byte[]{inputPinRes[3], inputPinRes[4]});
                                        // Answer code 03 is a timeout and 05 a cancel; the other
                                        // named codes and unknown ones go to onError(-2).
                                        if ("01".equals(commSysBytes)) {
                                            errorInfo = "Parameter Error";
                                        } else if ("03".equals(commSysBytes)) {
                                            listener.onTimeout();
                                            return;
                                        } else if ("04".equals(commSysBytes)) {
                                            errorInfo = "Other Error";
                                        } else if ("05".equals(commSysBytes)) {
                                            listener.onCancel();
                                            return;
                                        } else if ("42".equals(commSysBytes)) {
                                            errorInfo = " Bad Key Tag";
                                        } else if ("43".equals(commSysBytes)) {
                                            errorInfo = "Bad Key Index";
                                        } else if ("45".equals(commSysBytes)) {
                                            errorInfo = "Command Len Error";
                                        }
                                        logger.error("[startOfflinePinInput] errorInfo:" + errorInfo);
                                        listener.onError(-2, errorInfo);
                                        return;
                                    }

                                }else{
                                    listener.onError(-2, "input pin  failed,res=" + (null == inputPinRes ? "null" : InnerUtils.hexString(inputPinRes)));
                                }
                            }

                        }else{
                            byte[] panAscii = "1111111111111111111".getBytes();
                            byte[] cmd= {0x64, 0x38};
                            // Second form: a flag byte (1, or 0 when params ask to use the PIN
                            // key), the key index, an algorithm byte (DES 0, AES 1, SM4 2), the
                            // length-prefixed panAscii text, maximum length, 0, timeout, 0 and
                            // four 0x1C bytes; the last two of its 33 bytes stay zero.
                            int reqDataLen = 14 + panAscii.length;
                            byte[] reqData = new byte[reqDataLen];
                            reqData[0] = 0x01;
                            if(params!=null && params.getUsePinKey()){
                                reqData[0] = 0x00;
                            }
                            reqData[1] =(byte)keyIndex;
                            byte algorithmModeByte;
                            if(mode== AlgorithmMode.DES){
                                reqData[2] = 0x00;
                                algorithmModeByte = 0x00;
                            }else if(mode==AlgorithmMode.AES){
                                reqData[2] = 0x01;
                                algorithmModeByte = 0x01;
                            }else  if(mode==AlgorithmMode.SM4){
                                reqData[2] = 0x02;
                                algorithmModeByte = 0x02;
                            }else {
                                throw new UnsupportedOperationException("unsupport this AlgorithmMode");
                            }
                            reqData[3] = (byte)panAscii.length;
                            System.arraycopy(panAscii,0,reqData,4,panAscii.length);
                            byte inputMaxLen = 12;
                            if(params!=null && params.getInputMaxLen()>0){
                                inputMaxLen = (byte)params.getInputMaxLen();
                            }
                            reqData[panAscii.length+4] = inputMaxLen;
                            reqData[panAscii.length+5] = 0x00;
                            reqData[panAscii.length+6] = (byte)timeout;
                            reqData[panAscii.length+7] = 0;
                            reqData[panAscii.length+8] = 0x1c;
                            reqData[panAscii.length+9] = 0x1c;
                            reqData[panAscii.length+10] = 0x1c;
                            reqData[panAscii.length+11] = 0x1c;
                            logger.debug("[startOfflinePinInput] reqData:"+ISOUtils.hexString(reqData));
                            byte[] inputPinRes = transport.sendCommand(cmd, reqData, (timeout*1000+1000), true);
                            if(null == inputPinRes || inputPinRes[0] == ERROR_ANSWER_CODE){
                                throw new DeviceRTException(-103, "Input pin failure,res="+(null == inputPinRes ? "null":InnerUtils.hexString(inputPinRes)));
                            }else{
                                transport.clearBuffer();
                                if (!Arrays.equals(new byte[]{inputPinRes[0], inputPinRes[1]}, new byte[]{})) {
                                    listener.onError(-2, "input pin  failed,res=" + (null == inputPinRes ? "null" : InnerUtils.hexString(inputPinRes)));
                                }else{
                                    if (Arrays.equals(new byte[]{inputPinRes[3], inputPinRes[4]}, new byte[]{0x30, 0x30})) {
                                        logger.debug("[startOfflinePinInput]Input pin successful，key value" + inputPinRes[5]);
                                        if (Arrays.equals(new byte[]{inputPinRes[5]}, new byte[]{0x36})) {
                                            logger.info("[startOfflinePinInput]Press cancel key");
                                            listener.onCancel();
                                            return;
                                        } else if (Arrays.equals(new byte[]{inputPinRes[5]}, new byte[]{0x30}) && (inputPinRes[6] == 0)) {
                                            logger.debug("[startOfflinePinInput]Press confirmation key");
                                            listener.onFinish(0, new byte[0], null);
                                            return;
                                        }
                                        // The encrypted PIN block is 8 bytes, or 16 for AES and
                                        // SM4, from offset 7; a length byte and the encrypted key
                                        // follow it.
                                        int pinLen = inputPinRes[6];
                                        logger.debug("[startOfflinePinInput]Password length:" + pinLen);
                                        byte[] encryptedPin = new byte[8];
                                        if(mode!= null && (mode==AlgorithmMode.AES || mode==AlgorithmMode.SM4)){
                                            encryptedPin = new byte[16];
                                        }
                                        System.arraycopy(inputPinRes, 7, encryptedPin, 0, encryptedPin.length);
                                        logger.debug("[startOfflinePinInput]Get pin，response length:" + encryptedPin.length);
                                        byte encryptedPinKeyLen = inputPinRes[7+encryptedPin.length];
                                        logger.debug("encryptedPinKeyLen:"+encryptedPinKeyLen);
                                        byte[] encryptedPinKey = new byte[encryptedPinKeyLen];
                                        System.arraycopy(inputPinRes, 7+encryptedPin.length+1, encryptedPinKey, 0, encryptedPinKey.length);
                                        logger.debug("[startOfflinePinInput]encryptedPinKey length:"+encryptedPinKey.length);
                                        //构造模数和指数数据结构
                                        int offlinePinType;
                                        ST_SEC_RSA_KEY rsaKey;
                                        // With an exponent, an RSA key is built from the caller's
                                        // modulus and exponent, its bit size being the modulus
                                        // length times 8 (128 bytes give 1024), and the verify
                                        // type is 1; without one the key is null and the type 0.
                                        if(exponent != null){
                                            offlinePinType = 1;
                                            rsaKey = new ST_SEC_RSA_KEY();
                                            rsaKey.usBits = modulus.length*8;
                                            rsaKey.sExponent = exponent;
                                            rsaKey.sModulus = modulus;
                                        }else{
                                            rsaKey = null;
                                            offlinePinType = 0;
                                        }
                                        byte[] PinBlockRec = new byte[16];
                                        byte[] cipherPan = "".getBytes();
                                        logger.debug("[startOfflinePinInput] cipherPan:"+ISOUtils.hexString(cipherPan)+";offlinePinType:"+offlinePinType);
                                        logger.debug("[startOfflinePinInput] rsaKey:"+rsaKey);
                                        // The pad's encrypted data goes to NDK_SecVerifyPIN; on
                                        // success the first 8 of its 16 output bytes go to
                                        // onFinish, otherwise its return code goes to onError.
                                        int ndkRes = NdkApiManager.getNdkApiManager().getSecN().NDK_SecVerifyPIN((byte)keyIndex, algorithmModeByte,encryptedPinKeyLen,encryptedPinKey, cipherPan, encryptedPin.length, encryptedPin, rsaKey, PinBlockRec ,(byte)offlinePinType);
                                        if(ndkRes == 0){
                                            byte[] finalPinBlock = new byte[8];
                                            System.arraycopy(PinBlockRec,0,finalPinBlock,0,finalPinBlock.length);
                                            logger.debug("[startOfflinePinInput] finalPinBlock length:"+finalPinBlock.length);
                                            listener.onFinish(finalPinBlock.length, finalPinBlock, null);
                                        }else{
                                            logger.error("[startOfflinePinInput] NDK_SecVerifyPIN failed,ret="+ndkRes);
                                            listener.onError(-1, "NDK_SecVerifyPIN failed,ret="+ndkRes);
                                        }

                                    } else {
                                        logger.debug("[startOfflinePinInput] Input pin failure");
                                        String errorInfo = "Error";
                                        String commSysBytes = new String(new byte[]{inputPinRes[3], inputPinRes[4]});
                                        if ("02".equals(commSysBytes)) {
                                            errorInfo = "General error";
                                        } else if ("04".equals(commSysBytes)) {
                                            listener.onCancel();
                                            return;
                                        } else if ("42".equals(commSysBytes)) {
                                            errorInfo = " Bad Key Tag";
                                        } else if ("43".equals(commSysBytes)) {
                                            errorInfo = "Bad Key Index";
                                        }
                                        logger.error("[startOfflinePinInput] errorInfo:" + errorInfo);
                                        listener.onError(-2, errorInfo);
                                        return;
                                    }
                                }
                            }
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(-1, ""+e);
            }

            }
        }).start();
    }

    @Override
    public void startPlainPinInput(int timeout, PinInputListener listener, PinpadExtParams param) {
        // Runs on the caller's thread, unlike startExternalPinInput, so it blocks until the pad
        // answers. Models other than SP throw before the try; exceptions from startPlainPinInput2
        // are turned into onError(-1).
        logger.debug("[startPlainPinInput] pinpadModel:"+model+"; timeout:"+timeout+";pinInputListener:"+listener+";pinpadExtParams:"+param);
        if(model != PinpadModel.SP){
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        try {
            startPlainPinInput2( timeout,listener,param);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "Exception:"+e);
        }

    }

    /**
     * Pairs a text with its display width; showMessage sends the width as that line's length byte.
     */
    private class CodedText {// 编码文字说明
        /**
         * 编码文本
         */
        private String text;
        /**
         * 编码文本占用宽度
         */
        private int width;

        public CodedText(String text, int width) {
            this.text = text;
            this.width = width;
        }

        public String getText() {
            return this.text;
        }

        public int getWidth() {
            return this.width;
        }
    }

}
