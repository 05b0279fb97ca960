package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

/**
 * 功能描述:外置密码键盘模块
 */
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

  private PinpadModel model = PinpadModel.SP;// 密码键盘型号
  private static int defaultKeyIndex = 0;// 缺省主密钥号
  private PinpadTransport transport;// 接口类
  private String pinpadName;// 缓存的密码键盘版本信息
  private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");// 日志打印
  private PinpadInitExtParams initParams;//密码键盘初始化参数
  private int activeIndex = -1;// 主密钥活动号
  private Context context;

  private class CodedText {// 编码文字说明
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

  /**
   * 删除一个DUKPT密钥
   *
   * @param algorithms 算法
   * @param ksnKeyIndex ksn下标
   * @return boolean -成功刪除
   */
  @Override
  public boolean deleteDukpt(AlgorithmMode algorithms, int ksnKeyIndex) {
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
    byte[] sendByte = {(byte) ksnKeyIndex, 4, (byte) algorithms.getOverseaIndex()};
    byte[] rspCode = transport.sendAndReceive(msgtype, sendByte, 2000, true);
    logger.debug("[deleteDukpt] rspCode:" + (rspCode == null ? null : ISOUtils.hexString(rspCode)));
    if (rspCode == null || rspCode[0] == 0x15) {
      throw new DeviceRTException(-103, "deleteDukpt failure,res="
          + (rspCode == null ? "null" : InnerUtils.hexString(rspCode)));
    }
    transport.reset();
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
      byte[] rspCode = transport.sendAndReceive(msgtype, sendByte, 2000, true);
      logger.debug("[deleteKey] rspCode:" + (rspCode == null ? null : ISOUtils.hexString(rspCode)));
      if (rspCode == null || rspCode[0] == 0x15) {
        throw new DeviceRTException(-103, "deleteKey failure,res="
            + (rspCode == null ? "null" : InnerUtils.hexString(rspCode)));
      }
      transport.reset();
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
    if (pinpadName == null || "".equals(pinpadName)) {
      pinpadName = getInfo("VERSION");
    }
    return pinpadName;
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
    logger.debug("[encrypt] keyManagement:" + keyManagement + ";algorithms:" + algorithms
        + ";cipherMode:" + cipherMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:"
            + workingKeyIndex);
    logger.debug("[encrypt] params:" + params + ";input:"
        + (input == null ? null : ISOUtils.hexString(input)));

    int algflag = 0x31; // 算法类型--3des
    if(algorithms == AlgorithmMode.SM4){
      algflag = 0x32;
    }

    // IV参数参数
    if (params == null || params.getCbcInit() == null) {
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
              if (version != null && "V3.2.18".compareTo(version) <= 0) { // 驱动版本大于等于V3.2.18
                return encryptWithCbc(algflag, masterKeyIndex, workingKeyIndex, input, params);
              } else { // 驱动版本小于V3.2.18
                byte[] tempBuf = new byte[16];
                String outData = "";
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

        logger.debug("[encrypt] keyManagement:" + keyManagement + "Encryption data:" + proData);

        if (null == proData) {
            return null;
        }
        byte[] inputData = InnerUtils.hex2byte(proData);
        byte[] iv = params.getCbcInit();

        if (cipherMode == CipherMode.CBC) {
                switch (algorithms) {
                    case SM4: {
                        int sizePerRequest = 7968; // 单次发送的最大十六进制字符数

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
                        iv = encryptSm4(workingKeyIndex, inputData, iv, true);
                        if (iv == null) {
                            logger.error("[encrypt]ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        CipherResult rsp = new CipherResult(iv, null);
                        return rsp;
                    }
                    case DES: {
                        int sizePerRequest = 7968; // 单次发送的最大十六进制字符数
                        if (proData.length() > sizePerRequest) {
                            logger.debug("[encrypt] 4000--len：" + proData.length());
                            logger.debug("[encrypt] 4000--len：" + proData.length() / sizePerRequest);
                            String outData = "";
                            for (int i = 0; i < proData.length() / sizePerRequest; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] tempBuf = InnerUtils.hex2byte(proData.substring(
                                        i * sizePerRequest, (i + 1) * sizePerRequest));

                                byte[] oData;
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
                        int sizePerRequest = 7968; // 单次发送的最大十六进制字符数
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
                        int sizePerRequest = 7968; // 单次发送的最大十六进制字符数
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
    logger.debug("[getDukptKsn] dukptKeyIndex:" + ksnKeyIndex);
    if (model == PinpadModel.SP) {
      throw new UnsupportedOperationException("Don't support this method");
    }
    byte[] ksn = null;
    try {
      byte[] msgType = {0x33, 0x34};// 发送“34”
      byte[] sendData = {(byte) ksnKeyIndex};
      byte[] rspData = transport.sendAndReceive(msgType, sendData, 2000, true);
      logger.debug(
          "[getDukptKsn] rspCode:" + (rspData == null ? null : ISOUtils.hexString(rspData)));
      if (rspData == null || rspData[0] == 0x15) {
        throw new DeviceRTException(-103, "getDukptKsn failure,res="
            + (rspData == null ? "null" : InnerUtils.hexString(rspData)));
      }
      transport.reset();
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
}
