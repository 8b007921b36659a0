/*
 * Tests the app picker, the exception-app list, OpenAppActivity and ScreenCaptureActivity under
 * Robolectric, driving each through its real views. Before every test, four apps are installed
 * through the TestDevice helpers, which also supply the context, shown labels, row taps and
 * started activities. Search is driven by typing into the toolbar's SearchView, and checks are
 * read by binding a fresh row. The capture tests feed in a hand-built consent result and one drawn
 * frame.
 */
package vn.tb.th.doubletappro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import vn.tb.th.doubletappro.activity.AppActivity;
import vn.tb.th.doubletappro.activity.BlacklistActivity;
import vn.tb.th.doubletappro.activity.OpenAppActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.db.DataBase;
import vn.tb.th.doubletappro.screenshot.ScreenCaptureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** The app picker, the exception apps, OpenAppActivity and the screen capture. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    @Before
    public void installApps() {
        // The labels mix letter case and include an accented Vietnamese label, so both sorting and
        // accent folding get exercised.
        installApp("com.example.zebra", "Zebra");
        installApp("com.example.phone", "Điện Thoại");
        installApp("com.example.apple", "apple");
        installApp("com.example.camera", "Camera");
    }

    /**
     * Setting the text of the SearchView's edit field is what typing does, so the activity's query
     * handling runs.
     */
    private static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        ((TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
    }

    private static CheckBox checkOfRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.addListNumber);
        // Gets a fresh row from the adapter with no convertView, so the check box shows the
        // adapter's current state rather than a stale view.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.app_check);
    }

    @Test
    public void pickerListsAppsSortedAndATapStoresTheTouchApp() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        List<String> labels = shownLabels(activity, 4);
        // By the locale's collation, not by char code: "apple" comes before "Camera".
        assertTrue(labels.indexOf("apple") < labels.indexOf("Camera"));
        assertTrue(labels.indexOf("Camera") < labels.indexOf("Zebra"));
        tapRow(activity, labels.indexOf("Camera"));
        assertEquals("com.example.camera", Utils.getData(context(), Utils.TOUCH_APP, ""));
        assertEquals(7, Utils.getTouch(context()));
        // The picker closes itself once an app is chosen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerSearchFoldsAccentsAndATapWhileFilteredStoresTheSwipeUpApp() {
        // With "from" set to 1, the choice goes to SWIPE_UP_APP and the touch setting stays 0.
        Intent intent = new Intent(context(), AppActivity.class).putExtra("from", 1);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        shownLabels(activity, 4);
        // "Dien" finds "Điện Thoại" once accents are folded, but "dien" below finds nothing, so
        // the match keeps letter case.
        search(activity, "Dien");
        assertEquals(List.of("Điện Thoại"), shownLabels(activity, 1));
        search(activity, "dien");
        assertEquals(List.of(), shownLabels(activity, 0));
        search(activity, "nothing like it");
        assertEquals(List.of(), shownLabels(activity, 0));
        // Clearing the query brings back all four apps.
        search(activity, "");
        assertEquals(4, shownLabels(activity, 4).size());
        search(activity, "Zeb");
        shownLabels(activity, 1);
        // Row 0 of the filtered list is Zebra, so the tap must map the filtered position to the
        // right app.
        tapRow(activity, 0);
        assertEquals("com.example.zebra", Utils.getData(context(), Utils.SWIPE_UP_APP, ""));
        assertEquals(7, Utils.getSwipeUp(context()));
        assertEquals(0, Utils.getTouch(context()));
    }

    @Test
    public void exceptionAppsKeepExactlyTheCheckedApps() {
        DataBase db = new DataBase(context());
        // Zebra is stored before the screen opens, so its row must start checked.
        db.insert(new AppItem("Zebra", "com.example.zebra"));
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class).setup();
        BlacklistActivity activity = controller.get();
        int zebra = shownLabels(activity, 4).indexOf("Zebra");
        assertTrue(checkOfRow(activity, zebra).isChecked());
        // Row 0 is the first app in sorted order, not Zebra, so it starts unchecked.
        assertFalse(checkOfRow(activity, 0).isChecked());

        // Unchecks Zebra.
        tapRow(activity, zebra);
        search(activity, "Cam");
        shownLabels(activity, 1);
        // Checks Camera while the list is filtered; checks are kept by item id, so this one
        // survives the filter.
        tapRow(activity, 0);
        assertTrue(checkOfRow(activity, 0).isChecked());
        // Pausing is what writes the checks to the database; the assertions after it read the
        // stored result.
        controller.pause();

        assertTrue(Utils.isExceptionApp(context(), "com.example.camera"));
        assertFalse(Utils.isExceptionApp(context(), "com.example.zebra"));
        assertFalse(Utils.isExceptionApp(context(), "com.example.apple"));
        // Exactly one stored app, so unchecking Zebra removed its row rather than leaving it
        // beside Camera.
        assertEquals(1, db.getLockedApp().size());
    }

    @Test
    public void exceptionAppsUpCloses() {
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // Up in the action bar closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private static OpenAppActivity openApp(int setApp) {
        // SET_APP picks the target: 0 the touch app, 1 the swipe-up app, 2 the screen capture.
        Intent intent = new Intent(context(), OpenAppActivity.class).putExtra("SET_APP", setApp);
        return Robolectric.buildActivity(OpenAppActivity.class, intent).setup().get();
    }

    @Test
    public void openAppLaunchesTheStoredAppsOrTheScreenCaptureAndCloses() {
        // Both apps are stored before launch, because OpenAppActivity reads them when it is
        // created.
        Utils.setData(context(), Utils.TOUCH_APP, "com.example.camera");
        Utils.setData(context(), Utils.SWIPE_UP_APP, "com.example.apple");
        assertTrue(openApp(0).isFinishing());
        assertEquals("com.example.camera", nextStartedActivity().getComponent().getPackageName());
        openApp(1);
        assertEquals("com.example.apple", nextStartedActivity().getComponent().getPackageName());
        openApp(2);
        assertEquals(ScreenCaptureActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openAppWithAnUnsetOrRemovedAppDoesNothing() {
        // Nothing is stored for 0, and a package that isn't installed is stored for 1; each call
        // still finishes.
        assertTrue(openApp(0).isFinishing());
        Utils.setData(context(), Utils.SWIPE_UP_APP, "com.example.removed");
        assertTrue(openApp(1).isFinishing());
        // Neither of the two launches started anything.
        assertNull(nextStartedActivity());
    }

    private static File[] screenshots() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File[] files = folder.listFiles();
        // listFiles returns null while the folder doesn't exist, as after a refusal; an empty
        // array keeps the comparison working.
        return files == null ? new File[0] : files;
    }

    @Test
    public void screenCaptureAsksForConsentAndARefusalSavesNothing() {
        ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The expected consent intent is built the same way the activity builds it, and only the
        // components are compared.
        Intent expected = ((MediaProjectionManager) context().getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        assertEquals(expected.getComponent(), request.getComponent());
        // A refusal arrives as RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertArrayEquals(new File[0], screenshots());
    }

    /** The token that the system puts in the consent result: a projection that may capture the screen. */
    private static IBinder projectionToken() {
        // After attachInterface, the binder's queryLocalInterface returns the proxy, so the
        // manager uses it in-process with no IPC.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        // The flags come back unchanged, so the display keeps AUTO_MIRROR.
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        // Every other call gets a default matched to its return type: false, 0 or
                        // null.
                        default: return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return binder;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenCaptureSavesTheScreenAfterConsent() throws Exception {
        ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle extras = new Bundle();
        // The key under which the manager looks for the projection binder in the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(extras));
        // One frame drawn into the virtual display stands in for the compositor.
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(activity, "mVirtualDisplay")).getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        // Runs the queued onImageAvailable on the main looper, where the null handler placed it.
        ShadowLooper.idleMainLooper();
        File[] files = screenshots();
        // Exactly one file, so only the first frame was saved.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeStream(new ByteArrayInputStream(Files.readAllBytes(files[0].toPath())));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The saved image has the screen's size, so the row padding was cut off.
        assertEquals(metrics.widthPixels, saved.getWidth());
        assertEquals(metrics.heightPixels, saved.getHeight());
        assertTrue(activity.isFinishing());
    }

    /**
     * Gives the Context constant's name as a static field, so it can be used bare in this class,
     * which is not a Context.
     */
    private static final String MEDIA_PROJECTION_SERVICE = android.content.Context.MEDIA_PROJECTION_SERVICE;
}
