package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ListPreference whose icon gets even padding on all four sides, as MyPreferenceScreen does.
 */
public class MyListPreference extends ListPreference {
    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        MyPreferenceScreen.padIcon(getContext(), view);
    }
}
