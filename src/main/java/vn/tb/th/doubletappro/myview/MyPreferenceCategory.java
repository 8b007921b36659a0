package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import vn.tb.th.doubletappro.R;

/**
 * A PreferenceCategory whose icon gets even padding on all four sides, like MyPreferenceScreen.
 */
public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
        if (iconView != null) {
            int iconPadding = (int) getContext().getResources().getDimension(R.dimen.icon_padding);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        }
    }
}
