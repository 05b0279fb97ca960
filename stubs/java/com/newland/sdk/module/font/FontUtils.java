/*
 * Stand-in for the device SDK's 16x16 font renderer (the SDK and its font can't be had here).
 * It renders no glyphs: each character gives 16 bytes per 8-pixel column it takes (two columns
 * for characters wider than 8 bits, as ExternalPinInput counts them), every byte the
 * character's low 8 bits, so a caller can see which text went where.
 */
package com.newland.sdk.module.font;

import android.content.Context;

import java.io.ByteArrayOutputStream;

public class FontUtils {
    public byte[] getDot_16x16(Context context, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            int columns = Integer.toBinaryString(c).length() > 8 ? 2 : 1;
            for (int i = 0; i < 16 * columns; i++) {
                out.write(c & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
