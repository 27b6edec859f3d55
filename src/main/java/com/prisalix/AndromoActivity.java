package com.prisalix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content through the {@link #setContentView()}
 * hook, shows the screen's title and an Up arrow (to the parent screen, when there is one) in the
 * theme's action bar, hands the toolbar colour to {@link #onToolbarSwatchReady(int, int)} once the
 * screen is built, and calls {@link #onDelayedAdLoad()} a little later.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * One second after onCreate. onDestroy drops the callback if it has not run by then.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent (the first class of {@link #getParentClassNamesArray()}) can
     * be reached by Up navigation in the given navigation style. Only the "material" style (the
     * action bar's Up arrow) has Up navigation; the first screen of the list has no parent.
     */
    public static class ParentChecker {

        /**
         * Any other style, including null, gives false. Calling equals on the literal never
         * throws.
         */
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && findParentClass(activity) != null;
        }
    }

    /**
     * Null when the screen is not an AndromoActivity, lists no parent, lists itself first, or
     * names a class that is missing or not an Activity. Only names[0] is tried.
     */
    static Class<?> findParentClass(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0 || names[0].equals(activity.getClass().getName())) {
            return null;
        }
        try {
            Class<?> parent = Class.forName(names[0]);
            // Class.forName also runs the parent's static initialisers.
            return Activity.class.isAssignableFrom(parent) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is read. getActionBar() is null for a theme
        // without one.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // The base isParentReachable() is false, so the arrow shows only where a subclass
                // overrides it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** The screen's views exist only once its own onCreate is done: the toolbar colour goes to it then. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            // A theme without colorPrimary gives -1, the no-colour value of onToolbarSwatchReady.
            int swatch = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                    ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
            onToolbarSwatchReady(swatch, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending ad load from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Hands on the toolbar colour (-1 for none) and the colour for text and icons over it (-1: take
     * it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called a little after onCreate, when the screen may load its content ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu), once it has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and Up when no parent is reachable, get the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, findParentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent in the task and drops the
            // screens above it, instead of stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            // This screen closes too, so Back does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The class names of the screens that can be this screen's parent, the parent first. */
    public abstract String[] getParentClassNamesArray();

    protected boolean isParentReachable() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The support FragmentActivity's hook for an object kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // What the hook returns is what getLastNonConfigurationInstance() gives the recreated
        // screen. Null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }
}
