package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {
	private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");

	private int calcMode = 0;
	private PinpadModel model = PinpadModel.SP;
	private Context context;
	private PinpadTransport transport;

	public PinpadModel getPinpadModel() {
		logger.debug("[getPinpadModel]pinpadModel:" + model);
		if (model == null) {
			return transport.getPinpadModel();
		}
		return model;
	}

	public byte[] calcMacByPinpad(byte macAlgorithm, int index, int algorithm, int paddingOption, byte[] dataBlock) {
		byte[] data1 = new byte[dataBlock.length * 2 + 3 + 2];
		data1[0] = 27;
		data1[1] = 84;
		data1[2] = macAlgorithm;
		byte[] hex = transport.toAsciiHex(dataBlock, dataBlock.length);
		System.arraycopy(hex, 0, data1, 3, dataBlock.length * 2);
		data1[dataBlock.length * 2 + 3] = 13;
		data1[dataBlock.length * 2 + 4] = 10;
		byte[] serialRet = transport.transmit(null, data1, 2000, true);
		if (serialRet == null) {
			logger.error("[calcMacByPinpad]calcMacX919--Serial port communication failure");
			return null;
		}
		byte[] queryResult = transport.query(new byte[] {}, 2000);
		logger.debug("[calcMacByPinpad]calcMacX919 response code:" + (queryResult == null ? "null" : InnerUtils.hexString(queryResult)));
		if (!Arrays.equals(new byte[] { queryResult[queryResult.length - 1] }, new byte[] { 0x02 })) {
			logger.error("[calcMacByPinpad]The format is wrong. Not end with 02");
			return null;
		}
		queryResult = transport.query(new byte[] {}, 2000);
		byte resultLen = queryResult[queryResult.length - 1];
		byte[] resultLenByte = PinpadTransport.encodeLength(resultLen);
		byte[] query = { (byte) 0xc0, 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
		byte[] queryMacResult = transport.query(query, 2000);
		logger.debug("[calcMacByPinpad]calcMacX919 result:" + (queryMacResult == null ? "null" : InnerUtils.hexString(queryMacResult)));
		byte[] calculatedData = new byte[resultLen];
		System.arraycopy(queryMacResult, queryMacResult.length - resultLen, calculatedData, 0, resultLen);
		logger.debug("[calcMacByPinpad]The final mac：" + (transport.fromAsciiHex(calculatedData, resultLen) == null ? "null" : InnerUtils.hexString(transport.fromAsciiHex(calculatedData, resultLen))));
		return transport.fromAsciiHex(calculatedData, resultLen);
	}
	private static int activeKeySlot = 0x01;
	private static int defaultKeyIndex = 0;

	public byte[] desEncrypt(int desMode, int nGroupNo, int nSerialNo, byte[] srcValue) {
		logger.debug("[proDesEncry] desMode:" 
				+ desMode + ";nGroupNo:" 
				+ nGroupNo + ";nSerialNo:" + nSerialNo 
				+ ";srcValue:" + (srcValue == null ? null : ISOUtils.hexString(srcValue)));
		byte[] bK1 = new byte[srcValue.length * 2 + 4 + 2];
		bK1[0] = 0x1b;
		bK1[1] = 0x48;
		bK1[2] = 0x31;
		bK1[3] = (byte) (srcValue.length * 2);
		byte[] hex = transport.toAsciiHex(srcValue, srcValue.length);
		System.arraycopy(hex, 0, bK1, 4, srcValue.length * 2);
		bK1[srcValue.length * 2 + 4] = 13;
		bK1[srcValue.length * 2 + 5] = 10;
		byte[] serialRet;
		serialRet = transport.transmit(null, bK1, 2000, true);
		if (serialRet == null) {
			logger.error("[proDesEncry]Serial port communication failure");
			return null;
		}
		byte[] queryResult = transport.query(new byte[] {}, 2000);
		if (!Arrays.equals(new byte[] { queryResult[queryResult.length - 1] }, new byte[] { 0x02 })) {
			logger.error("[proDesEncry]The format is wrong. Not end with 02");
			return null;
		}
		queryResult = transport.query(new byte[] {}, 2000);
		byte resultLen = queryResult[queryResult.length - 1];
		byte[] resultLenByte = PinpadTransport.encodeLength(resultLen);
		byte[] query = { (byte) 0xc0, (byte) 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
		byte[] queryMacResult = transport.query(query, 2000);
		byte[] calculatedData = new byte[resultLen];
		System.arraycopy(queryMacResult, queryMacResult.length - resultLen, calculatedData, 0, resultLen);
		logger.debug("[proDesEncry]the result：" + (transport.fromAsciiHex(calculatedData, resultLen) == null ? "null" : InnerUtils.hexString(transport.fromAsciiHex(calculatedData, resultLen))));
		return transport.fromAsciiHex(calculatedData, resultLen);
	}

	// 计算MAC
	public byte[] calcMac2(int nMKSIndex, int nGroupNo, byte[] nDataBlock, int nAlgorithm) {
		byte cursorSourceBytess[];
		// Load Masterkey/Activate session Key
		final boolean tag = activeAndLoadWK(nMKSIndex, nGroupNo, activeKeySlot);
		byte cursorSourceBytes[] = nDataBlock;
		if (tag) {
			if (nGroupNo < 0 || nGroupNo > 167) {
				logger.error("[calMac]Parameter error, master key is beyond the scope of 0-167.");
				throw new DeviceInvokeException("The master key index is not in the 0-167.");
			}

			if (nAlgorithm == 5) {
				// 16-byte block MAC; for other calcMode values the data falls through to the 8-byte handling below
				String src = transport.padTo16(nDataBlock) == null ? null : InnerUtils.hexString(transport.padTo16(nDataBlock));
				logger.debug("[calMac]cursorSourceBytessrc" + src);
				cursorSourceBytes = InnerUtils.hex2byte(src);
				if(calcMode==0){
					// Chain: encrypt the first block, then XOR each following block in and encrypt again
					byte[] cursorBytes = new byte[16];
					System.arraycopy(cursorSourceBytes, 0, cursorBytes, 0, 16);
					byte[] retEncCursorSourceBytes = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorBytes);
					if (retEncCursorSourceBytes == null) {
						return null;
					}
					logger.debug("[calMac]cursorSourceBytes-des"+InnerUtils.hexString(retEncCursorSourceBytes)+cursorSourceBytes.length);
					if (cursorSourceBytes.length > 16) {
						for (int i = 0; i < cursorSourceBytes.length / 16 - 1; i++) {
							byte[] cursorByte = new byte[16];
							System.arraycopy(cursorSourceBytes, (i + 1) * 16, cursorByte,
									0, cursorByte.length);
							byte[] xorAfter = transport.xor(
									retEncCursorSourceBytes, cursorByte);
							logger.debug("[calMac]cursorSourceBytes-xor"+InnerUtils.hexString(xorAfter));
							retEncCursorSourceBytes = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, xorAfter);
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
					System.arraycopy(hex2Bytes, 0, encBlock, 0, 16);
					System.arraycopy(hex2Bytes, 16, tempBlock, 0, 16);
					logger.debug("" + InnerUtils.hexString(encBlock));
					logger.debug("" + InnerUtils.hexString(tempBlock));
					byte[] result = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, encBlock);
					if (result == null) {
						logger.error("[calMac]encBlock return null");
						return null;
					}
					logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
					cursorBytes = transport.xor(result, tempBlock);
					logger.debug("[calMac]tempBlock" + (cursorBytes == null ? null : InnerUtils.hexString(cursorBytes)));
					result = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorBytes);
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

			String src = transport.padTo8(cursorSourceBytes) == null ? null : InnerUtils.hexString(transport.padTo8(cursorSourceBytes));
			logger.debug("[calMac]cursorSourceBytessrc" + src);
			if (src != null) {
				byte[] hex = InnerUtils.hex2byte(src);
				cursorSourceBytes = new byte[8];
				System.arraycopy(hex, 0, cursorSourceBytes, 0, 8);
				// 0x01-ANSI X9.19
				if (nAlgorithm == 1) {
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
						retEncCursorSourceBytes = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytes8);
						logger.debug("[calMac]the end 8 bytes encryption result:" + (retEncCursorSourceBytes == null ? "null" : InnerUtils.hexString(retEncCursorSourceBytes)));

						return retEncCursorSourceBytes;
					} else {
						return desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytes);
					}
				} else if (nAlgorithm == 0) { // ANSI
					if (hex.length > 8) {
						byte[] retEncCursorSourceBytes;
						{
							logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorSourceBytes));
							retEncCursorSourceBytes = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytes);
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
							retEncCursorSourceBytes = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, retXorBytes);
							if (retEncCursorSourceBytes == null) {
								logger.error("[calMac]proDesEncry--cursorSourceBytes return null");
								return null;
							}
							logger.debug("[calMac]cursorSourceBytes----des--" + InnerUtils.hexString(retEncCursorSourceBytes));
						}
						return retEncCursorSourceBytes;
					} else {
						return desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytes);
					}
				} else {
					if (hex.length > 8) {
						for (int index = 0; index < hex.length / 8 - 1; index++) {
							final byte[] cursorByte = new byte[8];
							System.arraycopy(hex, (index + 1) * 8, cursorByte, 0, cursorByte.length);
							cursorSourceBytess = transport.xor(cursorSourceBytes, cursorByte);
							cursorSourceBytes = cursorSourceBytess;
						}
					}
					logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(cursorSourceBytes) + "cursorSourceByteslen" + cursorSourceBytes.length);
					if (nAlgorithm == 3) {
						return desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytes);
					}
					String hex2 = InnerUtils.hexString(cursorSourceBytes);
					byte[] hex2Bytes = hex2.getBytes();
					logger.debug("[calMac]cursorSourceBytes" + InnerUtils.hexString(hex2Bytes));
					byte[] encBlock = new byte[8];
					byte[] tempBlock = new byte[8];
					System.arraycopy(hex2Bytes, 0, encBlock, 0, 8);
					System.arraycopy(hex2Bytes, 8, tempBlock, 0, 8);
					logger.debug("" + InnerUtils.hexString(encBlock));
					logger.debug("" + InnerUtils.hexString(tempBlock));
					byte[] result = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, encBlock);
					if (result == null) {
						logger.error("[calMac]proDesEncry--encBlock return null");
						return null;
					}
					logger.debug("" + (result == null? null : InnerUtils.hexString(result)));
					cursorSourceBytess = transport.xor(result, tempBlock);
					logger.debug("[calMac]tempBlock" + (cursorSourceBytess == null ? null : InnerUtils.hexString(cursorSourceBytess)));
					result = desEncrypt(nMKSIndex, nGroupNo, activeKeySlot, cursorSourceBytess);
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
			return null;
		} else {
			logger.error("[calMac]activeAndLoadWK failed");
			return null;
		}
	}

	public byte[] desDecrypt(AlgorithmMode AlgorithmMode, int nKeyCode, byte[] srcValue) {
		byte[] destBytes = transport.toAsciiHex(srcValue, srcValue.length);
		byte destPayload[] = new byte[destBytes.length + 6];
		destPayload[0] = 0x1b;
		if (AlgorithmMode == AlgorithmMode.DES) {
			destPayload[1] = 'k';
		} else if (AlgorithmMode == AlgorithmMode.SM4) {
			destPayload[1] = 'a';
		}
		destPayload[2] = (byte) nKeyCode;
		destPayload[3] = (byte) defaultKeyIndex;
		System.arraycopy(destBytes, 0, destPayload, 4, destBytes.length);
		destPayload[(destBytes.length + 4)] = 0x0d;
		destPayload[(destBytes.length + 5)] = 0x0a;
		logger.debug("[proDesdecrypt]payload:" + InnerUtils.hexString(destPayload));
		byte[] repDecryKeyCode = transport.transmit(null, destPayload, 2000, true);
		if (repDecryKeyCode == null || repDecryKeyCode.length < 1) {
			logger.error("[proDesdecrypt] decrypt() Serial port communication failure");
			return null;
		}
		byte[] qryRet = transport.query(new byte[] {}, 2000);
		logger.debug("[proDesdecrypt] rspDecryKeyCode:" + (repDecryKeyCode == null ? null : InnerUtils.hexString(qryRet)));
		if (!Arrays.equals(new byte[] { qryRet[qryRet.length - 1] }, new byte[] { 0x02 })) {
			logger.error("The format is wrong. Not end with 02");
			return null;
		}

		qryRet = transport.query(new byte[] {}, 2000);
		byte resultLen = qryRet[qryRet.length - 1];
		logger.debug("[proDesdecrypt] Decryption len:" + resultLen);
		byte[] resultLenByte = PinpadTransport.encodeLength(resultLen);
		byte[] query = { (byte) 0xc0, (byte) 0x02, 0x00, 0x3c, resultLenByte[0], resultLenByte[1] };
		qryRet = transport.query(query, 2000);
		logger.debug("[proDesdecrypt]Decryption result:" + (qryRet == null ? "null" : InnerUtils.hexString(qryRet)));
		byte[] Decryptionresult = new byte[resultLen];
		System.arraycopy(qryRet, qryRet.length - resultLen, Decryptionresult, 0, resultLen);
		logger.debug("[proDesdecrypt] Decryption result2:" + InnerUtils.hexString(Decryptionresult));
		logger.debug("[proDesdecrypt] Decryption result3:" + (transport.fromAsciiHex(Decryptionresult, resultLen) == null ? "null" : InnerUtils.hexString(transport.fromAsciiHex(Decryptionresult, resultLen))));
		return transport.fromAsciiHex(Decryptionresult, resultLen);
	}

	/**
	 * Resets the pinpad; models other than SP get a cancel command instead.
	 */
	public boolean reset() {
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

	public byte[] encryptProtocol(int algorithm, int desKeyIndex, int macKeyIndex, byte[] plainData) {
		logger.debug("[proEncry] desMode:" + algorithm + ";nGroupNo:" + desKeyIndex + ";nSerialNo:" + macKeyIndex);
		byte[] reqData = new byte[plainData.length + 5 + 2];
		reqData[0] = 0x02;
		byte[] len = InnerUtils.intToBytes(plainData.length + 2, 2, true);
		logger.error("[proEncry] len:" + (len == null ? "null" : ISOUtils.hexString(len)));
		reqData[1] = len[0];
		reqData[2] = len[1];
		reqData[3] = 0x36; // command
		reqData[4] = 0x01; // subcommand
		System.arraycopy(plainData, 0, reqData, 5, plainData.length);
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
		int receiveLen = InnerUtils.bytesToInt(dataLen, 0, 2, true);
		logger.debug("[proEncry] receiveLen:" + receiveLen);
		byte[] data = null;
		byte[] repCode = new byte[2];
		System.arraycopy(repData, 3, repCode, 0, 2);
		logger.info("[proEncry] repCode:" + ISOUtils.hexString(repCode));
		if (Arrays.equals(repCode, new byte[] { (byte) 0x00, (byte) 0x00 })) {
			data = new byte[receiveLen - 2];
			System.arraycopy(repData, 3 + 2, data, 0, data.length);
			logger.info("[proEncry] data:" + ISOUtils.hexString(data));
			return data;
		} else {
			if (Arrays.equals(repCode, new byte[] { (byte) 0x00, (byte) 0x01 })) {
				logger.error("[proEncry] encrypt failed.");
			} else if (Arrays.equals(repCode, new byte[] { (byte) 0x00, (byte) 0x06 })) {
				logger.error("[proEncry] params error.");
			}
			return null;
		}
	}

	@Override
	public void backToMainScreen() {
		logger.debug("[backToMainScreen]");
		if (model==PinpadModel.SP_OVERSEAS) {
			byte[] recBuffer =new byte[] { 0x38, 0x38};
			byte[] repData = transport.transmit(recBuffer,null, 2000, true);
			if(repData==null || repData[0]==0x15){
				logger.error("[backToMainScreen] failure.res="+(repData == null ? "null" : InnerUtils.hexString(repData)));
				throw new DeviceInvokeException("Return to main screen failure.");
			}
			transport.flush();
		}
	}

	private class CodedText {
		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}

		private String name;
		private int index;

		public CodedText(String name, int index) {
			this.name = name;
			this.index = index;
		}
	}

}
