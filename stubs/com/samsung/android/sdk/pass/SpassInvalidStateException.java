package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass SDK's invalid-state error (a device SDK, not served). The stand-in
 * SpassFingerprint never throws it.
 */
public class SpassInvalidStateException extends IllegalStateException {
    private final int type;

    public SpassInvalidStateException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
