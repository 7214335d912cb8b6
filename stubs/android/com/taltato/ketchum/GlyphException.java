// Stand-in for the light-strip device SDK's GlyphException (the device can't be had).
package com.taltato.ketchum;

public class GlyphException extends Exception {
    public GlyphException(String message) {
        super(message);
    }
}
