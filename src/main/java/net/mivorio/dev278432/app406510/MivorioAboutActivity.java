package net.mivorio.dev278432.app406510;

import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Standalone about-app screen that extends AppCompatActivity directly, so none of the
 * MivorioActivity hooks run here.
 */
public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21. The flag is needed for the window to draw the
        // status bar background in that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // If no toolbar is found, the error is logged and no action bar is set here; the null
        // check below covers that case.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title formats about_dialog_title with the app_name string as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView version = findViewById(R.id.app_version);
        if (version != null) {
            // The version from DeviceInfo is inserted into the resource, and the result is parsed
            // as HTML.
            version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, DeviceInfo.getAppVersion(this))));
        }

        final TextView developer = findViewById(R.id.app_developer);
        if (developer != null) {
            // LinkMovementMethod makes the HTML anchor respond to taps; without it the link is
            // rendered but cannot be clicked.
            developer.setMovementMethod(LinkMovementMethod.getInstance());
            final String developedBy = getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"https://www.mivorio.com\">Sample Developer</a></b>");
            developer.setText(Html.fromHtml(developedBy));
            developer.setVisibility(View.VISIBLE);
        }

        final TextView buildVersion = findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/2.0"));
        }

        final TextView copyright = findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // Hidden only when analytics is turned off and not required
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference defaults to true (enabled), and null prefs count as disabled.
            // With the preference false and consent not required, the notice is GONE; with consent
            // required, it stays VISIBLE.
            final boolean analyticsDisabled = sharedPrefs != null ? !sharedPrefs.getBoolean("enable_analytics_fa", true) : true;
            analyticsNotice.setVisibility(analyticsDisabled && !AnalyticsConsent.isRequired() ? View.GONE : View.VISIBLE);
        }

        // The listener uses the clicked view's context and shows a toast when no app can open the
        // URL.
        final View.OnClickListener mivorioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    IntentLauncher.launchUrl(v.getContext(),
                            "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };
        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        final TextView mivorio = findViewById(R.id.about_mivorio);
        if (mivorio != null) {
            mivorio.setMovementMethod(LinkMovementMethod.getInstance());
            mivorio.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb,
                    "<b><a href=\"https://www.mivorio.com\">Mivorio</a></b>")));
        }
        final View logo = findViewById(R.id.mivorio_logo);
        if (logo != null) {
            logo.setOnClickListener(mivorioClickListener);
        }
        final View banner = findViewById(R.id.mivorio_banner);
        if (banner != null) {
            banner.setOnClickListener(mivorioClickListener);
        }

        final TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            // The custom text is always hidden on this screen.
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow, which closes the screen; the event is still passed to
        // super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        final String screenName = "About " + getString(R.string.app_name);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logs the fixed name "About App" on every start, so returning to this screen logs it
        // again.
        Analytics.logScreen(this, "About App");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
