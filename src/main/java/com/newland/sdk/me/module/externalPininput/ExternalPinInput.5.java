package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.support.annotation.Nullable;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractModule implements ExtPinpadModule {
    private Context context;

    private PinpadModel model = PinpadModel.SP;
    private PinpadTransport transport;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private static int defaultKeyIndex = 0;
    private int activeIndex = -1;
    private int workingKeyIndex = -1;
    private int cachedKeyIndex = -1;
    private WorkingKeyType workingKeyType = null;

    private class CodedText {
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

    @Override
    public boolean checkKeyIsExist(KeyType type, AlgorithmMode algorithmMode, int keyIndex, @Nullable byte[] checkValue) {
        logger.debug("[checkKeyIsExist] keyType:" + type + ";algorithmMode:" + algorithmMode
                + ";keyIndex:" + keyIndex + ";checkValue:" + (checkValue == null ? null : ISOUtils.hexString(checkValue)));
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        byte[] rspBody = null;
        int keyType = 0;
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
        rspBody = transport.sendCommand(cmd,header, 2000, true);

        logger.debug("[checkKeyIsExist] check key is exist rspCode:" + (rspBody == null ? null : ISOUtils.hexString(rspBody)));

        if(rspBody == null || rspBody[0] == (byte) 0x15){
            throw new DeviceRTException(-103,"check key is exist failure,res="+(rspBody==null ? "null":InnerUtils.hexString(rspBody)));
        }
        transport.finishCommand();

        if (!Arrays.equals(new byte[]{rspBody[0], rspBody[1]}, new byte[]{})) {
            logger.error("[checkKeyIsExist],message type error");
            return false;
        }
        if (rspBody.length > 4) {
            //the key is exist
            return true;
        }
        logger.error("the key doesn't exist");
        return false;
    }

    @Override
    public boolean clearScreen() {
        boolean result = false;
        try {
            if (model == PinpadModel.SP) {
                byte[] cmd = {};
                byte[] header = null;
                byte[] responseData = transport.sendCommand(header, cmd, 2000, true);
                if (responseData == null) {
                    logger.error("[clearScreen] Serial port communication failure");
                    return false;
                }
                byte[] rspCode = transport.receive(new byte[]{}, 2000);
                if (rspCode == null) {
                    return false;
                } else if (Arrays.equals(new byte[]{rspCode[rspCode.length - 1]}, new byte[]{(byte) 0xAA})) {
                    result = true;
                }
            } else if (model == PinpadModel.SP_OVERSEAS) {
                byte[] cmd = {0x34, 0x65};
                byte[] header = null;
                /*
                    回复0x6
                 */
                byte[] rspCode = transport.sendCommand(cmd, header, 2000, true);

                if (rspCode != null && rspCode[0] == (byte) 0x06) {
                    result = true;
                    transport.finishCommand();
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
        logger.debug("[decrypt] keyManagement:" + keyManagement + ";algorithmMode:" + algorithmMode
                + ";cipherMode:" + cipherMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);
        logger.debug( "[decrypt] params:" + params + "input:" + (data == null ? null : ISOUtils.hexString(data)));


        if(params == null || params.getCbcInit()==null){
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
            if (cipherMode == CipherMode.CBC) {
                logger.error("");
                throw new UnsupportedOperationException(" Don`t support CBC way.");
            }
            if (data == null || data.length < 1) {
                logger.error("[decrypt]inputData should not be null.");
                return null;
            }
            String keyData = "";
            int keyType = 0x31;
            if (algorithmMode == AlgorithmMode.DES) {
                activeWorkingKey(0x31, masterKeyIndex, defaultKeyIndex);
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
            this.activeIndex = -1;
            this.workingKeyIndex = -1;
            this.cachedKeyIndex = -1;
            this.workingKeyType = null;

            logger.debug("[decrypt]input length:" + data.length + "input data:" + (data == null ? null : InnerUtils.hexString(data)));
            String dataToDecry = transport.alignDesData(data) == null ? null : InnerUtils.hexString(transport.alignDesData(data));
            logger.debug("[decrypt]dataToDecry src:" + dataToDecry);

            if (algorithmMode == AlgorithmMode.DES) {
                String outData = "";
                /*
                    DES按16个十六进制字符(8字节)分组处理
                 */
                int time_deskala = dataToDecry.length() / 16;
                for (int i = 0; i < time_deskala; i++) {
                    byte[] outBytes_deskala = InnerUtils.hex2byte(dataToDecry.substring(i * 16, (i + 1) * 16));
                    logger.debug("[decrypt]input" + (outBytes_deskala == null ? null : InnerUtils.hexString(outBytes_deskala)));
                    byte[] proDesdata = desDecrypt(algorithmMode, masterKeyIndex, outBytes_deskala);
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
                int time_sm4kala = dataToDecry.length() / 32;
                for (int i = 0; i < time_sm4kala; i++) {
                    byte[] outBytes_deskala = InnerUtils.hex2byte(dataToDecry.substring(i * 32, (i + 1) * 32));
                    logger.debug("[decrypt]input" + (outBytes_deskala == null ? null : InnerUtils.hexString(outBytes_deskala)));
                    byte[] proDesdata = desDecrypt(algorithmMode, masterKeyIndex, outBytes_deskala);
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
           String dataToDecry = transport.alignDesData(data) == null?null:InnerUtils.hexString(transport.alignDesData(data));

            byte[] proEncry;
            byte[] outBytes;
            String outData = "";
            if(algorithmMode == AlgorithmMode.SM4){
                dataToDecry = transport.alignSm4Data(data) == null?null:InnerUtils.hexString(transport.alignSm4Data(data));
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
        logger.debug("[deleteAllKeys]");
        if (model == PinpadModel.SP) {
            return clearMainKey(-1);
        } else {
            /*
             * 0x36的子命令0x30
             */
            byte[] cmd = {0x36,0x30};
            byte[] header = null;
            byte[] rspCode = null;
            rspCode = transport.sendCommand(cmd,header,2000,true);
            if(rspCode == null || rspCode[0] == (byte)0x15){
                logger.error("[deleteAllKeys] failure.res="+(rspCode == null?"null":InnerUtils.hexString(rspCode)));
                return false;
            }
            transport.finishCommand();
            if (Arrays.equals(new byte[]{rspCode[0], rspCode[1]}, new byte[]{})) {
                return true;
            } else {
                return false;
            }
        }
    }

}
