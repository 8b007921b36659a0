/*
 * Runs Samsung Pass fingerprint identification and passes the results to the object that created
 * it, which must implement FingerInterface. register() starts identification only when
 * fingerprints are supported and enrolled, the device is not keyguard-locked and no identify is
 * already running. The listener callbacks then update isRegister and call onDone. The latest
 * instance is kept in a static field until destroy() clears it.
 */
package vn.tb.th.doubletappro.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.samsung.android.sdk.pass.SpassFingerprint;

import vn.tb.th.doubletappro.common.Utils;

public class FingerController implements SpassFingerprint.IdentifyListener {

    private Context mContext;
    private FingerprintManager fingerprintManager;
    private SpassFingerprint mSpassFingerprint;
    private boolean isRegister = false;
    private FingerInterface fingerInterface;
    /**
     * Set by each constructor call, so it points at the most recently built controller.
     */
    private static FingerController controller;

    public static FingerController getController(){
        return controller;
    }

    public FingerController(Context context) {
        mContext = context.getApplicationContext();
        // The passed context, not the application context, is cast, so a context that does not
        // implement FingerInterface throws ClassCastException here.
        fingerInterface = (FingerInterface) context;
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        mSpassFingerprint = new SpassFingerprint(context);
        controller = this;
    }

    public boolean isRegistered(){
        return isRegister;
    }

    public void setRegister(boolean isRegister) {
        this.isRegister = isRegister;
    }

    /**
     * Skipped while locked, so identification never starts on the lock screen; a failed
     * startIdentify leaves isRegister false so a later call can retry.
     */
    public void register() {
        if (Utils.supportFingerprint(mContext) && fingerprintManager.hasEnrolledFingerprints()) {
            if (isRegister) {
                return;
            }
            if (isLock()) {
                return;
            }
            try {
                if (mSpassFingerprint != null) {
                    mSpassFingerprint.startIdentify(this);
                    isRegister = true;
                }
            } catch (Exception e) {
                isRegister = false;
            }
        }
    }

    /**
     * Any exception from cancelIdentify is ignored, and the flag is still cleared so register()
     * can start again.
     */
    public void unRegister() {
        if (Utils.supportFingerprint(mContext) && fingerprintManager.hasEnrolledFingerprints()) {
            try {
                if (mSpassFingerprint != null) {
                    mSpassFingerprint.cancelIdentify();
                }
            } catch (Exception ex) {

            }
            isRegister = false;
        }
    }

    @Override
    public void onFinished(int eventStatus) {
        isRegister = false;
        // Only status 4 is reported, with doAction false, and only when unlocked.
        if (eventStatus == 4) {
            if (!isLock()) {
                fingerInterface.onDone(300, false, false);
            }
        }
    }

    @Override
    public void onReady() {
        isRegister = true;
    }

    @Override
    public void onStarted() {
        // Identification is cancelled before onDone(300, true, true) is called, so one touch leads
        // to a single action with vibration.
        unRegister();
        fingerInterface.onDone(300, true, true);
    }

    @Override
    public void onCompleted() {
        isRegister = false;
    }

    /**
     * Reads the keyguard state on each call rather than caching it.
     */
    private boolean isLock() {
        KeyguardManager myKM = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.isKeyguardLocked();
    }

    public void destroy() {
        controller = null;
    }

    public interface FingerInterface {
        void onDone(int delay, boolean doAction, boolean vibrate);
    }
}
