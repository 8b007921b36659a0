package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for the Samsung Pass SDK's fingerprint reader (a device SDK, not served): the called
 * members only. startIdentify keeps the listener until cancelIdentify; registerFinger opens the
 * platform's security settings, where fingers are enrolled, and reports onFinished.
 */
public class SpassFingerprint {
    private IdentifyListener identifyListener;

    public SpassFingerprint(Context context) {
    }

    public void startIdentify(IdentifyListener listener) {
        identifyListener = listener;
    }

    public void cancelIdentify() {
        identifyListener = null;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        listener.onFinished();
    }

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }
}
