/* Stand-in for the device SDK's AbstractModule (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtypex;

public abstract class AbstractModule {
    protected final ModuleManager moduleManager;

    protected AbstractModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }
}
