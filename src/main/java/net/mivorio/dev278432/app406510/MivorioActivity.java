package net.mivorio.dev278432.app406510;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. A subclass sets its layout in setContentView(), says whether it has a
 * toolbar, names its parents in getParentClassNamesArray() and its title and type for analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Answers whether a screen can navigate Up to one of the parents it names. */
    public static class ParentChecker {
        /**
         * True when the context is a MivorioActivity and one of the parents it names is a screen
         * of this app. The style names the navigation scheme; only the material Up arrow exists.
         */
        public boolean isReachable(Context context, String style) {
            return "material".equals(style) && context instanceof MivorioActivity
                && ((MivorioActivity) context).findReachableParent() != null;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours the status bar itself from the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen goes Up by returning to the screen below it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() {
    }

    /** Runs once the screen is laid out, for content that loads after the screen shows. */
    public void onDelayedAdLoad() {
    }

    /** Colours picked from the toolbar's image, for a screen that has one. */
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The options menu is shown only when show is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
                getWindow().setStatusBarColor(value.data);
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
        Analytics.logScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            final String parent = findReachableParent();
            if (parent != null) {
                final Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent named by getParentClassNamesArray() that this app declares, or null. */
    String findReachableParent() {
        final String[] parents = getParentClassNamesArray();
        if (parents != null) {
            for (String parent : parents) {
                try {
                    getPackageManager().getActivityInfo(new ComponentName(this, parent), 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next one.
                }
            }
        }
        return null;
    }
}
