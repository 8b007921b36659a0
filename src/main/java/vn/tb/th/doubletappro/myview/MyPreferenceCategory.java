package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

/**
 * A PreferenceCategory whose icon gets even padding on all four sides, as MyPreferenceScreen does.
 */
public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        MyPreferenceScreen.padIcon(getContext(), view);
    }
}
