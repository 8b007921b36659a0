package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the Samsung Pass SDK entry point (a device SDK, not served): the called member only.
 */
public class Spass {
    public void initialize(Context context) {
    }
}
