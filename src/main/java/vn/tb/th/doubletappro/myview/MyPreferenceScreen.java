/*
 * A plain Preference whose bound row pads its icon on all four sides by the icon_padding
 * dimension. padIcon is static and package-visible, so other preference views can reuse it.
 */
package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import vn.tb.th.doubletappro.R;

public class MyPreferenceScreen extends Preference {
    public MyPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceScreen(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Runs after super has bound the row, so the icon view exists and this padding replaces
        // any set earlier.
        padIcon(getContext(), view);
    }

    /**
     * Shared by the My* preferences.
     */
    static void padIcon(Context context, View view) {
        ImageView iconView = view.findViewById(android.R.id.icon);
        if (context != null && iconView != null) {
            // getDimension returns pixels as a float and the cast truncates, so 8.6 px becomes 8.
            int iconPadding =  (int) context.getResources().getDimension(R.dimen.icon_padding);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        }
    }
}
