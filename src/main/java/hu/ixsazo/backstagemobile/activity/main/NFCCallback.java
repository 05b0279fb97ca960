/*
 * Contract for reporting a newly detected NFC tag.
 */
package hu.ixsazo.backstagemobile.activity.main;

import android.nfc.Tag;

public interface NFCCallback {
    void newNFCTagFound(Tag tag);
}
