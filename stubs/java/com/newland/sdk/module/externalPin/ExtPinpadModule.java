/* Stand-in for the device SDK's ExtPinpadModule (the SDK can't be had here): the 29 methods
 * ExternalPinInput overrides. */
package com.newland.sdk.module.externalPin;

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
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.ModuleType;

import java.util.List;

public interface ExtPinpadModule {
    boolean init(PinpadInitExtParams initParams);

    String getInfo(String key);

    String getExModuleType();

    ModuleType getStandardModuleType();

    boolean isStandardModule();

    TusnData getTusnData(String random);

    boolean loadMasterKey(LoadKeyMode mkMode, AlgorithmMode algorithmMode, int masterIndex, byte[] inputData,
                          byte[] checkValue, LoadMKExtParams loadMKExtParams);

    boolean loadWorkingKey(WorkingKeyType wkType, AlgorithmMode algorithmMode, int masterKeyIndex, int workingKeyIndex,
                           byte[] wkECB, byte[] checkData);

    boolean loadIPEK(LoadKeyMode loadKeyMode, int ipekIndex, byte[] ksn, byte[] data, LoadDuktpExtParams params);

    boolean loadRSA(int index, int modulusByteLength, byte[] modulus, byte[] exponent);

    boolean checkKeyIsExist(KeyType type, AlgorithmMode algorithmMode, int keyIndex, byte[] checkValue);

    boolean deleteKey(KeyType keyType, AlgorithmMode algorithms, int keyIndex);

    boolean deleteAllKeys();

    boolean deleteDukpt(AlgorithmMode algorithms, int ksnKeyIndex);

    byte[] getDukptKsn(int ksnKeyIndex);

    boolean ksnIncrease(int dukptKeyIndex);

    CipherResult encrypt(KeyManagement keyManagement, AlgorithmMode algorithms, CipherMode cipherMode,
                         int masterKeyIndex, int workingKeyIndex, byte[] input, CipherExtParams params);

    CipherResult decrypt(KeyManagement keyManagement, AlgorithmMode algorithmMode, CipherMode cipherMode,
                         int masterKeyIndex, int workingKeyIndex, byte[] data, CipherExtParams params);

    MacResult calcMac(KeyManagement keyManagement, int macAlgorithm, int masterKeyIndex, int workingKeyIndex,
                      byte[] inputData, MacExtParams params);

    byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType msdAlgorithmType, int masterKeyIndex,
                              int workingKeyIndex, byte[] inputData);

    byte[] rsaEncryDecry(int keyIndex, byte[] data);

    void startExternalPinInput(KeyManagement keyManagement, AlgorithmMode algorithmMode, int masterKeyIndex,
                               int workingKeyIndex, String extPan, int timeOut, PinInputListener pinInputListener,
                               PinpadExtParams pinpadExtParams);

    void startOfflinePinInput(int keyIndex, AlgorithmMode mode, int timeout, byte[] modulus, byte[] exponent,
                              PinInputListener listener, PinpadExtParams params);

    void startPlainPinInput(int timeout, PinInputListener listener, PinpadExtParams param);

    void cancelPinInput();

    boolean showMessage(List<byte[]> inputData);

    boolean showMessage(List<String> inputData, MessageExtParams messageExtParams);

    boolean clearScreen();

    void backToMainScreen();
}
