/*
 * Stand-in for the support library's android.support.v7.preference.CheckBoxPreference, which no
 * reachable registry serves: the framework's check box preference binds the row, then hands it to
 * onBindViewHolder as the support library does. Called members only.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty: onBindView has already bound the row here, so calling super binds nothing, unlike the
     * library.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
