/*
 * Dispatches memory-card operations to one of two drivers, according to the type chosen when the
 * card was opened. open or openWithATRVerification maps a requested type code (3 or 14) to an
 * internal code (102 or 4442) stored in currentCardType. read, write, changePassword and close
 * then switch on that stored code, so they must follow an open, and with no matching code they do
 * nothing and report failure. Reads strip and check a trailing two-byte status word, and writes to
 * the 102 card erase before writing. Exceptions are printed and turned into null, false or
 * OPEN_FAILURE.
 */
package com.newland.industryic;

import com.newland.icserver.AT88SC102;
import com.newland.icserver.SLE4442;

import java.util.Arrays;

public class IndustryICCardImpl {

    private LoggerFactoryForEasy logger = LoggerFactoryForEasy.getInstance("IndustryICCardImpl");
    /**
     * Stays 0 until an open call selects 102 or 4442; every other public method branches on this
     * value.
     */
    private int currentCardType = 0;
    private AT88SC102 at88sc102;
    private SLE4442 sle4442;
    /**
     * Result codes returned by open and openWithATRVerification.
     */
    private static final int OPEN_SUCCESS = 0;
    private static final int OPEN_UNSUPPORT_CARDTYPE = 1;
    private static final int OPEN_FAILURE = 2;

    /**
     * Both drivers are created up front, and open decides which one the other methods use.
     */
    public IndustryICCardImpl() {
        at88sc102   = new AT88SC102();
        sle4442     = new SLE4442();
    }

    /**
     * Delegates to the driver of the opened card type and returns its result, or false when no
     * supported type was opened.
     */
    public boolean changePassword(byte[] oldpsw, byte[] newpsw) {
        logger.debug("-------[changePassword]---------");
        // Passwords are masked in the log, so only whether each is null shows.
        logger.debug("newpsw = " + (newpsw == null?"null":"******"));
        logger.debug("-------------旧密码：" + (oldpsw == null?"null":"******"));
        logger.debug("-------------新密码：" + (newpsw == null?"null":"******"));
        boolean changePswRslt = false;
        switch (currentCardType) {
            case 102:
                logger.debug("-----------AT88SC102改密码-----------");
                changePswRslt = at88sc102.changePassword(oldpsw, newpsw);
                break;

            case 4442:
                logger.debug("------------4442卡改密码-----------");
                changePswRslt = sle4442.changePassword(oldpsw, newpsw);
                break;

            default:
                break;
        }
        if (changePswRslt) {
            logger.debug("--------------------改密成功-------------------");
        } else {
            logger.debug("--------------------改密失败-----------------");
        }
        return changePswRslt;
    }

    /**
     * Closes only the driver of the current type and leaves currentCardType as it is; any
     * exception is printed and swallowed.
     */
    public void close() {
        try {
            logger.debug("--------[close]----------");
            switch (currentCardType) {
                case 102:
                    logger.debug("--------at88sc102close----------");
                    at88sc102.close();
                    break;

                case 4442:
                    logger.debug("--------sle4442close----------");
                    sle4442.close();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null ATR, which the 102 path requires and the 4442 path treats as skipping the ATR
     * check.
     */
    public int open(int cpuCardType) {
        logger.debug("--------------CPUcard open------");
        return openWithATRVerification(cpuCardType, null);
    }

    /**
     * Returns the bytes read without the status word, or null on a failed password check, a short
     * response, a status other than 9000, an unopened or unsupported type, or any exception. A
     * null psw skips verification.
     */
    public byte[] read(byte[] psw,int offSet,int readBytesLen) {
        logger.debug("------------AidlCPUCard read()--------------");
        try {
            byte[] data  = null;
            byte[] rsltData = null;
            byte[] sw = null;
            switch(currentCardType) {

                case 102:
                    if(psw != null) {
                        boolean isVerifySucess = at88sc102.verifyPassword(psw);
                        if(!isVerifySucess) {
                            logger.error("------------at88sc102卡密码校验失败-----------");
                            return null;
                        }
                        logger.debug("------------at88sc102卡密码校验成功-----------");
                        // Clamps a read that crosses byte 196 so it ends there; for example,
                        // offSet 190 with readBytesLen 10 becomes a 6-byte read. Offsets at or
                        // past 196 are passed through unchanged.
                        if((offSet+readBytesLen) > 196 && offSet < 196) {
                            readBytesLen = 196 - offSet;
                        }
                        // Offset and length are narrowed to short for the driver call.
                        data = at88sc102.read((short) offSet, (short) readBytesLen);
                        // The response must hold at least the two-byte status word; a bare status
                        // word yields an empty payload.
                        if(data == null || data.length < 2) {
                            logger.error("-------------读的数据为空-------------");
                            return null;
                        }
                        sw = new byte[2];
                        // The last two bytes are the status word; only hex text 9000 counts as
                        // success.
                        System.arraycopy(data, data.length-2, sw, 0, 2);
                        logger.debug("---------状态码：" + BytesUtil.bytesToHexString(sw));
                        if(!("9000".equals(BytesUtil.bytesToHexString(sw)))) {
                            logger.error("-------------读失败-------------");
                            return null;
                        }
                        logger.debug("---------状态码为9000读成功--------");
                        // The payload is everything before the status word.
                        rsltData = new byte[data.length-2];
                        System.arraycopy(data, 0, rsltData, 0, data.length-2);
                        logger.debug("----------at88sc102读到的数据" + BytesUtil.bytesToHexString(rsltData));
                    }else {
                        logger.debug("------------at88sc102卡不需要密码校验直接读卡-----------");
                        data = at88sc102.read((short) offSet, (short) readBytesLen);
                        if(data == null || data.length < 2) {
                            logger.error("-------------读的数据为空-------------");
                            return null;
                        }
                        sw = new byte[2];
                        System.arraycopy(data, data.length-2, sw, 0, 2);
                        logger.debug("---------状态码：" + BytesUtil.bytesToHexString(sw));
                        if(!("9000".equals(BytesUtil.bytesToHexString(sw)))) {
                            logger.error("-------------读失败-------------");
                            return null;
                        }
                        logger.debug("---------状态码为9000读成功--------");
                        rsltData = new byte[data.length-2];
                        System.arraycopy(data, 0, rsltData, 0, data.length-2);
                        logger.debug("----------at88sc102读到的数据" + BytesUtil.bytesToHexString(rsltData));
                    }

                    break;

                case 4442:
                    // Clamps a read crossing byte 256; for example, offSet 250 with readBytesLen
                    // 20 becomes 6 bytes.
                    if(offSet + readBytesLen > 256 && offSet < 256) {
                        readBytesLen = 256 - offSet;
                    }
                    // Offsets of 256 or more skip the clamp above and are rejected here, before
                    // the byte cast below could wrap them.
                    if(offSet > 255 ){
                        logger.error("-------------读取4442卡数据失败：offset > 255-------------");
                        return null;
                    }
                    if(psw != null) {
                        boolean isSucess = sle4442.verify((byte) 0x01, psw);
                        if(!isSucess) {
                            logger.error("------------sle4442卡密码校验失败，取消读卡-----------");
                            return null;
                        }
                        logger.debug("------------sle4442卡密码校验成功-----------");
                        logger.debug("------------读sle4442卡-----------");
                        // The (byte) cast keeps the low 8 bits, so offset 200 is passed as 0xC8
                        // (-56 as a signed byte); the length stays an int.
                        data = sle4442.read((byte) offSet, readBytesLen);
                        if(data == null || data.length < 2) {
                            logger.error("----------读异常，返回数据小于2字节-------");
                            return null;
                        }
                        sw = new byte[2];
                        System.arraycopy(data, data.length-2, sw, 0, 2);
                        logger.debug("---------状态码：" + BytesUtil.bytesToHexString(sw));
                        if(!("9000".equals(BytesUtil.bytesToHexString(sw)))) {
                            logger.error("-------------读失败-------------");
                            return null;
                        }
                        logger.debug("---------状态码为9000读成功--------");
                        rsltData = new byte[data.length-2];
                        System.arraycopy(data, 0, rsltData, 0, data.length-2);
                        logger.debug("----------sle4442读到的数据" + BytesUtil.bytesToHexString(rsltData));
                    }else {
                        logger.debug("------------sle4442卡不需要密码校验直接读卡-----------");
                        data = sle4442.read((byte) offSet, readBytesLen);
                        if(data == null || data.length < 2) {
                            logger.error("----------读异常，返回数据小于2字节-------");
                            return null;
                        }
                        sw = new byte[2];
                        System.arraycopy(data, data.length-2, sw, 0, 2);
                        logger.debug("---------状态码：" + BytesUtil.bytesToHexString(sw));
                        if(!("9000".equals(BytesUtil.bytesToHexString(sw)))) {
                            logger.error("-------------读失败-------------");
                            return null;
                        }
                        logger.debug("---------状态码为9000读成功--------");
                        rsltData = new byte[data.length-2];
                        System.arraycopy(data, 0, rsltData, 0, data.length-2);
                        logger.debug("----------sle4442读到的数据" + BytesUtil.bytesToHexString(rsltData));
                    }
                    break;

                default:
                    break;
            }
            // rsltData is still null here when the card type matched no case.
            logger.debug("------------读卡结果：-----------" + (rsltData==null?null:BytesUtil.bytesToHexString(rsltData)));
            return rsltData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the driver write reports success. It returns false on a failed
     * password check, a failed erase, an unopened or unsupported type, or an exception.
     */
    public boolean write(byte[] psw, int offSet, byte[] data) {
        logger.debug("------------AidlCPUCard write()--------------");
        try {
            boolean isSucess = false;
            switch (currentCardType) {
                case 102:
                    if(psw != null) {
                        boolean isVerifySucess = at88sc102.verifyPassword(psw);
                        if(!isVerifySucess) {
                            logger.error("------------at88sc102卡密码校验失败-----------");
                            return false;
                        }
                        logger.debug("------------at88sc102卡密码校验成功-----------");
                        logger.debug("data = " + Arrays.toString(data));
                        logger.debug("at88sc102卡擦除数据起始地址 = " + offSet + "，长度 = " + data.length);
                        // Worked example: offSet 5 with 4 data bytes gives eraseOffSet 4 and len
                        // 5, padded to 6. The erase therefore covers bytes 4 to 9 and includes the
                        // written bytes 5 to 8.
                        int eraseOffSet = offSet;
                        if((eraseOffSet%2) !=0) {//擦除起始地址对齐到偶数
                            logger.error("起始地址offSet 为奇数，做-1处理");
                            eraseOffSet--;//做-1处理
                        }
                        // The erase runs from eraseOffSet to the end of the written range.
                        int len = offSet + data.length - eraseOffSet;
                        if((len%2)!=0) {//擦除长度补齐为偶数
                            logger.error("数据长度为奇数，做+1处理");
                            len++;
                        }
                        logger.debug("处理后的擦除数据的起始地址 = " + eraseOffSet + ", 数据长度 = " + len);
                        // The write runs only after the erase reports success, and it still starts
                        // at the caller's offSet, not the aligned one.
                        boolean eraseRslt = at88sc102.eraseData((short) (eraseOffSet), (short) len);
                        if(!eraseRslt) {
                            logger.error("------------at88sc102卡擦除失败-----------");
                            return false;
                        }
                        logger.debug("------------at88sc102卡擦除成功-----------");
                        logger.debug("------------写入的数据：" + (data==null?"null":BytesUtil.bytesToHexString(data)));
                        logger.debug("------------写入的起始地址：" + offSet);
                        isSucess = at88sc102.write((short) (offSet), data);
                    }else {
                        logger.debug("------------at88sc102卡不做密码校验-----------");
                        logger.debug("------------写入的数据：" + (data==null?"null":BytesUtil.bytesToHexString(data)));
                        logger.debug("------------写入的起始地址：" + offSet);
                        // Without a password the erase range is exactly the write range, with no
                        // even alignment.
                        boolean eraseRslt = at88sc102.eraseData((short) (offSet), (short) data.length);
                        if(!eraseRslt) {
                            logger.error("------------at88sc102卡擦除失败-----------");
                            return false;
                        }
                        logger.debug("------------at88sc102卡擦除成功-----------");
                        logger.debug("写入的数据：" + (data==null?"null":BytesUtil.bytesToHexString(data)));
                        isSucess = at88sc102.write((short) (offSet), data);
                    }

                    break;

                case 4442:
                    if(psw != null) {
                        boolean isVerifySucess = sle4442.verify((byte) 0x01, psw);
                        if(!isVerifySucess) {
                            logger.error("------------sle4442卡密码校验失败，取消写卡-----------");
                            return false;
                        }
                        logger.debug("-------------sle4442密钥 校验成功------------------");
                        logger.debug("------------写入的数据：" + (data==null?"null":BytesUtil.bytesToHexString(data)));
                        logger.debug("-------------sle4442卡write------------------");
                        // No erase step is done for this card; the offset is narrowed to a byte as
                        // in read.
                        isSucess = sle4442.write((byte) offSet, data);
                    }else {
                        logger.debug("------------写入的数据：" + (data==null?"null":BytesUtil.bytesToHexString(data)));
                        logger.debug("-------------sle4442卡write------------------");
                        isSucess = sle4442.write((byte) offSet, data);
                    }
                    break;

                default:
                    break;
            }

            if(isSucess) {
                logger.debug("---------写卡成功-------------------");
            }else {
                logger.error("---------写卡失败---------------------");
            }
            return isSucess;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps cpuCardType 3 to 102 and 14 to 4442. currentCardType is set before the driver is
     * opened, so it keeps the new type even when opening fails or the ATR is rejected. An
     * unsupported code leaves it unchanged and returns OPEN_UNSUPPORT_CARDTYPE.
     */
    public int openWithATRVerification(int cpuCardType, byte[] atr) {
        int rslt = OPEN_SUCCESS;
        logger.debug("------------------[openWithATRVerification]----------------" + cpuCardType + "atr"+(atr==null?"null":BytesUtil.bytesToHexString(atr)));
        try {
            switch (cpuCardType) {
                case 3:
                    currentCardType = 102;
                    // The 102 path requires a null ATR; otherwise it returns
                    // OPEN_UNSUPPORT_CARDTYPE without calling the driver's open.
                    if(atr != null) {
                        logger.error("102卡atr要为空，否则认为不是102卡");
                        rslt = OPEN_UNSUPPORT_CARDTYPE;
                        return rslt;
                    }
                    // A driver result of 0 means the card opened; any other value maps to
                    // OPEN_FAILURE.
                    int rslt102 = at88sc102.open();
                    if (rslt102 == 0) {
                        logger.debug("--------------CPUcard open 102卡成功------");
                        rslt = OPEN_SUCCESS;
                    }else {
                        logger.error("--------------CPUcard open 102卡失败------");
                        rslt = OPEN_FAILURE;
                    }
                    break;

                case 14:
                    currentCardType = 4442;
                    int rslt4442 = sle4442.open();
                    if (rslt4442 == 0) {
                        // The ATR is compared only after the driver opened successfully, and only
                        // when the caller supplied one.
                        if(atr != null) {//验证atr值
                            byte[] readAtr = sle4442.readAtrData();
                            String readAtrHex = BytesUtil.bytesToHexString(readAtr);
                            logger.debug("下发的atr = " + BytesUtil.bytesToHexString(atr) + ", 读取到的atr = " + readAtrHex);
                            // The read ATR is converted to hex and back before Arrays.equals,
                            // which requires equal length and equal bytes.
                            boolean isAtrEquals = Arrays.equals(atr, BytesUtil.hexStringToBytes(readAtrHex));
                            if(!isAtrEquals) {
                                logger.error("atr值不一致，打开卡片失败");
                                rslt = OPEN_FAILURE;
                                return rslt;
                            }
                        }
                        logger.debug("--------------CPUcard open 4442卡成功------");
                        rslt = OPEN_SUCCESS;
                    }else {
                        logger.error("--------------CPUcard open 4442卡失败------");
                        rslt = OPEN_FAILURE;
                    }
                    break;

                default:
                    logger.error("--------------CPUcard open 不支持的卡类型------");
                    rslt = OPEN_UNSUPPORT_CARDTYPE;
                    break;
            }
        } catch (Exception e) {
            // Any exception during opening yields OPEN_FAILURE.
            e.printStackTrace();
            logger.error("--------------CPUcard open 异常------");
            rslt = OPEN_FAILURE;
            return rslt;
        }
        return rslt;
    }

}
