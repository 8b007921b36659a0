package vn.tb.th.doubletappro.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (force-lock policy in res/xml/device_admin.xml), through which
 * Utils.lockDevice locks the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
