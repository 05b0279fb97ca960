package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.support.annotation.Nullable;

import com.newland.ndk.NdkApiManager;
import com.newland.ndk.h.ST_SEC_RSA_KEY;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.BaseModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends BaseModule implements ExtPinpadModule {

    private static final int DEFAULT_INDEX = 1;

    private PinpadModel model = PinpadModel.SP;

    private PinpadTransport transport;
    /**
     * 日志打印对象
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");

    private Context context;

    private int activeIndex = -1;

    @Override
    public void startOfflinePinInput(final int keyIndex, final AlgorithmMode mode, final int timeout, final byte[] modulus, final byte[] exponent,
                                     final PinInputListener listener, @Nullable final PinpadExtParams params) {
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

                        String version = getVersion();
                        String versionMin = "" ;
                        if (version != null && version.startsWith("") && versionMin.compareTo(version) <= 0){
                            logger.debug("[startOfflinePinInput]version:"+version);

                            byte[] cmd= {0x64, 0x41};
                            int timeOut_tempLen = 6;
                            byte[] tipMsg = null;
                            if(params!=null && null != params.getTipMsg()){
                                tipMsg = params.getTipMsg();
                                timeOut_tempLen = 6+tipMsg.length;
                            }
                            byte[] timeOutData = new byte[timeOut_tempLen];
                            byte inputMaxLen = 12;
                            if(params!=null && params.getInputMaxLen()>0){
                                inputMaxLen = (byte)params.getInputMaxLen();
                            }
                            byte[] timeOutBytes = InnerUtils.intToBytes(timeout, 2, true);
                            timeOutData[0] = inputMaxLen;
                            System.arraycopy(timeOutBytes, 0, timeOutData, 1, 2);
                            timeOutData[3] = 0;
                            timeOutData[4] = 0;
                            timeOutData[5] = 0;
                            logger.debug("[startOfflinePinInput] timeOutBytes:"+(null == timeOutBytes ? null :ISOUtils.hexString(timeOutBytes)));
                            logger.debug("[startOfflinePinInput] modulus:"+(null == modulus ? null :ISOUtils.hexString(modulus))+"; exponent:" + (null == exponent ? null : ISOUtils.hexString(exponent)));
                            if(exponent != null && null != modulus){
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length + "; exponent.length:" + exponent.length);
                                byte modulusLen = (byte)modulus.length;
                                byte exponentLen= (byte)exponent.length;
                                timeOutData = new byte[timeOut_tempLen + modulus.length + exponent.length];
                                timeOutData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, timeOutData, 1, 2);
                                timeOutData[3] = modulusLen;
                                System.arraycopy(modulus,0,timeOutData,4,modulus.length);
                                timeOutData[modulus.length+4]=exponentLen;
                                System.arraycopy(exponent,0,timeOutData,modulus.length+5,exponent.length);
                                if(tipMsg!=null && tipMsg.length>0){
                                    timeOutData[modulus.length+5+exponent.length]=(byte)tipMsg.length;
                                    System.arraycopy(tipMsg,0,timeOutData,modulus.length+6+exponent.length,tipMsg.length);
                                }else{
                                    timeOutData[modulus.length+5+exponent.length]=0;
                                }
                            }else if(exponent != null && (null == modulus || modulus.length <= 0)){
                                timeOutData = new byte[timeOut_tempLen + exponent.length];
                                logger.debug("[startOfflinePinInput] exponent.length:"+exponent.length);
                                byte exponentLen= (byte)exponent.length;
                                timeOutData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, timeOutData, 1, 2);
                                timeOutData[3] = 0;
                                timeOutData[4] = exponentLen;
                                System.arraycopy(exponent,0,timeOutData,5,exponent.length);
                                if(tipMsg!=null && tipMsg.length>0){
                                    timeOutData[exponent.length + 5] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, timeOutData, exponent.length + 6, tipMsg.length);
                                }else{
                                    timeOutData[exponent.length + 5] = 0;
                                }
                            }else if(null != modulus && (exponent==null || exponent.length <= 0)){
                                timeOutData = new byte[timeOut_tempLen + modulus.length];
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length);
                                byte modulusLen= (byte)modulus.length;
                                timeOutData[0] = inputMaxLen;
                                System.arraycopy(timeOutBytes, 0, timeOutData, 1, 2);
                                timeOutData[3] = modulusLen;
                                System.arraycopy(modulus,0,timeOutData,4,modulus.length);
                                timeOutData[modulus.length+4]=0;
                                if(tipMsg!=null && tipMsg.length>0){
                                    timeOutData[modulus.length + 5] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, timeOutData, modulus.length + 6, tipMsg.length);
                                }else{
                                    timeOutData[modulus.length + 5] = 0;
                                }
                            }
                            logger.debug("[startOfflinePinInput] reqData :" + ISOUtils.hexString(timeOutData));
                            byte[] inputPinRes = transport.sendAndReceive(cmd, timeOutData, (timeout*1000+1000), true);
                            if(null == inputPinRes || inputPinRes[0] == 0x15){
                                throw new com.newland.sdk.mtype.DeviceRTException(-103, "Input pin failure,res="+(null == inputPinRes ? "null":InnerUtils.hexString(inputPinRes)));
                            }else{
                                transport.finishCommand();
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
                                        int pinLen = 2;
                                        logger.debug("[startOfflinePinInput]Password length:" + pinLen);
                                        byte[] EPANOnly = new byte[pinLen];
                                        System.arraycopy(inputPinRes, 5, EPANOnly , 0, EPANOnly.length);
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(EPANOnly));
                                        listener.onFinish(2, EPANOnly, null);
                                        return;
                                    } else {
                                        logger.debug("[startOfflinePinInput] Input pin failure");
                                        String errorInfo = "Error";
                                        String commSysBytes = new String(new byte[]{inputPinRes[3], inputPinRes[4]});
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
                            int timeOut_tempLen = 14 + panAscii.length;
                            byte[] timeOutData = new byte[timeOut_tempLen];
                            timeOutData[0] = 0x01;
                            if(params!=null && params.getUsePinKey()){
                                timeOutData[0] = 0x00;
                            }
                            timeOutData[1] =(byte)keyIndex;
                            byte algorithmModeByte;
                            if(mode== AlgorithmMode.DES){
                                timeOutData[2] = 0x00;
                                algorithmModeByte = 0x00;
                            }else if(mode==AlgorithmMode.AES){
                                timeOutData[2] = 0x01;
                                algorithmModeByte = 0x01;
                            }else  if(mode==AlgorithmMode.SM4){
                                timeOutData[2] = 0x02;
                                algorithmModeByte = 0x02;
                            }else {
                                throw new UnsupportedOperationException("unsupport this AlgorithmMode");
                            }
                            timeOutData[3] = (byte)panAscii.length;
                            System.arraycopy(panAscii,0,timeOutData,4,panAscii.length);
                            byte inputMaxLen = 12;
                            if(params!=null && params.getInputMaxLen()>0){
                                inputMaxLen = (byte)params.getInputMaxLen();
                            }
                            timeOutData[panAscii.length+4] = inputMaxLen;
                            timeOutData[panAscii.length+5] = 0x00;
                            timeOutData[panAscii.length+6] = (byte)timeout;
                            timeOutData[panAscii.length+7] = (byte)0;
                            timeOutData[panAscii.length+8] = 0x1c;
                            timeOutData[panAscii.length+9] = 0x1c;
                            timeOutData[panAscii.length+10] = 0x1c;
                            timeOutData[panAscii.length+11] = 0x1c;
                            logger.debug("[startOfflinePinInput] reqData:"+ISOUtils.hexString(timeOutData));
                            byte[] inputPinRes = transport.sendAndReceive(cmd, timeOutData, (timeout*1000+1000), true);
                            if(null == inputPinRes || inputPinRes[0] == 0x15){
                                throw new com.newland.sdk.mtype.DeviceRTException(-103, "Input pin failure,res="+(null == inputPinRes ? "null":InnerUtils.hexString(inputPinRes)));
                            }else{
                                transport.finishCommand();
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
                                        int pinLen = inputPinRes[6];
                                        logger.debug("[startOfflinePinInput]Password length:" + pinLen);
                                        byte[] encryptedPin = new byte[8];
                                        if(mode!= null && (mode==AlgorithmMode.AES || mode==AlgorithmMode.SM4)){
                                            encryptedPin = new byte[16];
                                        }
                                        System.arraycopy(inputPinRes, 7, encryptedPin, 0, encryptedPin.length);
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(encryptedPin));
                                        byte encryptedPinKeyLen = inputPinRes[7+encryptedPin.length];
                                        logger.debug("encryptedPinKeyLen:"+encryptedPinKeyLen);
                                        byte[] encryptedPinKey = new byte[encryptedPinKeyLen];
                                        System.arraycopy(inputPinRes, 7+encryptedPin.length+1, encryptedPinKey, 0, encryptedPinKey.length);
                                        logger.debug("[startOfflinePinInput]encryptedPinKey:"+ISOUtils.hexString(encryptedPinKey));
                                        //构造模数和指数数据结构
                                        int offlinePinType;
                                        ST_SEC_RSA_KEY rsaKey;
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
                                        int ndkRes = NdkApiManager.getNdkApiManager().getSecN().NDK_SecVerifyPIN((byte)keyIndex, algorithmModeByte,encryptedPinKeyLen,encryptedPinKey, cipherPan, encryptedPin.length, encryptedPin, rsaKey, PinBlockRec ,(byte)offlinePinType);
                                        if(ndkRes == 0){
                                            byte[] finalPinBlock = new byte[8];
                                            System.arraycopy(PinBlockRec,0,finalPinBlock,0,finalPinBlock.length);
                                            logger.debug("[startOfflinePinInput] finalPinBlock:"+ISOUtils.hexString(finalPinBlock));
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
        logger.debug("[startPlainPinInput] pinpadModel:"+model+"; timeout:"+timeout+";pinInputListener:"+listener+";pinpadExtParams:"+param);
        if(model != PinpadModel.SP){
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        try {
            doPlainPinInput( timeout,listener,param);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "Exception:"+e);
        }

    }

    private class CodedText{
        private String name;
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
}
