/* Stand-in for the device SDK's ModuleManager; each manager holds its own serial link stand-in (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtypex;

import com.newland.sdk.module.serialport.SerialPortModule;

public class ModuleManager {
    private final SerialPortModule serialPortModule = new SerialPortModule();

    public SerialPortModule getSerialPortModule() {
        return serialPortModule;
    }
}
