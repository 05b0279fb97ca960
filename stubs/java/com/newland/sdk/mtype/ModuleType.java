/* Stand-in for the device SDK's ModuleType (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype;

/** ExternalPinInput only names this type (getStandardModuleType returns null). */
public enum ModuleType {
}
