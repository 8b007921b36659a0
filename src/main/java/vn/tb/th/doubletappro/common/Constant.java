/*
 * String constants shared across the app: two package names that Utils probes through the package
 * manager, and three more identifier strings.
 */
package vn.tb.th.doubletappro.common;

public class Constant {
    public static final String AOD_PACKAGE = "com.samsung.android.app.aodservice";
    public static final String KAKAO_PACKAGE = "com.kakao.talk";
    public static final String SET_APP = "SET_APP";
    public static final String ACTION_SHOW_NOTIFICATION = "vn.tb.th.doubletapstar.show_notification";
    public static final String ACTION_SETUP = "bivi.doubletap.setup";
}
