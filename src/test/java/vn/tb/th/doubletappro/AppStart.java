/*
 * Runs one activity under Robolectric and records what it shows. The intent comes from the
 * launcher entry, or from a manifest activity whose name ends in the given simple name. The
 * activity is brought to resumed, and its decor view is measured and laid out at screen size. Its
 * visible texts are printed depth-first, and the decor is drawn into a bitmap saved as PNG.
 */
package vn.tb.th.doubletappro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test of the suite: starts the MAIN/LAUNCHER activity of the manifest as a
 * launcher does (or the activity named by -Dactivity=SimpleName), prints the texts its screen shows
 * and saves a PNG of its window as target/start-SimpleName.png.
 * Run: mvn -B test -Dtest=AppStart [-Dactivity=AboutActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // An unset property gives "", which selects the launcher path.
        String wanted = System.getProperty("activity", "");
        Intent intent;
        if (wanted.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            // Resolves the way a launcher would: MAIN with LAUNCHER, limited to this package.
            ResolveInfo launcher = pm.resolveActivity(intent, 0);
            intent.setClassName(packageName, launcher.activityInfo.name);
        } else {
            intent = null;
            for (ActivityInfo info : pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities) {
                // The dot keeps "AboutActivity" from matching a name such as "x.MyAboutActivity";
                // if several names match, the last one wins.
                if (info.name.endsWith("." + wanted)) {
                    intent = new Intent().setClassName(packageName, info.name);
                }
            }
            if (intent == null) {
                throw new IllegalArgumentException("No activity " + wanted + " in the manifest");
            }
        }
        // Loads the class by the resolved name; asSubclass throws ClassCastException if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its content view is in
        // place before it is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        // With the qualifiers above, xhdpi's 2x density makes the screen 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out by hand at exactly the screen size, so views have sizes and
        // visible rectangles before texts are checked and drawing starts.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("== " + type.getSimpleName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory the test runs in.
        File png = new File("target/start-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view, or one with no visible rectangle, is skipped together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so each parent's texts print before those of
            // its later siblings' subtrees.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
