package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import vn.tb.th.doubletappro.R;

/**
 * A list row with a second icon at its end, such as the icon of the app a gesture opens.
 */
public class ListPreferenceIcon extends ListPreference {
    private Drawable iconSecond;

    public ListPreferenceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.icon_second);
    }

    public void setIconSecond(Drawable icon) {
        iconSecond = icon;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView iconView = view.findViewById(R.id.icon_second);
        if (iconView != null) {
            iconView.setImageDrawable(iconSecond);
        }
    }
}
