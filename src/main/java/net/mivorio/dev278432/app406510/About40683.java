/*
 * An about screen that fills optional text views and link icons from string resources and then
 * loads a content ad into a layout. Each item is shown only when its resource string is non-empty.
 * onCreate applies the theme, resolves the app name resource id once, and wires each visible icon
 * to openUrl. openUrl sends special URLs to IntentLauncher's special handler and all others to
 * launchUrl, and shows a toast when either one fails. The layout comes from the setContentView()
 * override rather than from onCreate, and onDelayedAdLoad repeats the ad load.
 */
package net.mivorio.dev278432.app406510;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About40683 extends MivorioActivity {

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means "not yet resolved". onCreate asks AppUtils only while the field still holds -1, so
     * a value set beforehand is kept.
     */
    int appNameResId = -1;
    private int lastState = -1;

    /**
     * Special URLs go to handleSpecialUrl, and a false return from it gives a toast that names the
     * URL. Other URLs go to launchUrl, where a missing handler app (ActivityNotFoundException)
     * gives a generic toast instead of crashing.
     */
    public final void openUrl(String url) {
        if (!IntentLauncher.isSpecialUrl(url)) {
            try {
                IntentLauncher.launchUrl(this, url);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!IntentLauncher.handleSpecialUrl(this, url)) {
                Toast.makeText(
                        this,
                        getString(R.string.failed_to_open_url, url),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.About40683_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "About";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so they can change without
        // code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker, using the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The view lookups come after this call, and every lookup result is null-checked, so a
		// layout without a given view just skips that section.
		super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

        setToolbarTitle(R.string.About40683_activity_title);

        final TextView name = findViewById(R.id.name);
        if (name != null) {
            final String nameString = getString(R.string.About40683_name);
            // An empty resource leaves the view at its layout-defined visibility. For example, an
            // empty About40683_name means the name view is never set or shown.
            if (!nameString.equals("")) {
                name.setText(nameString);
                name.setVisibility(View.VISIBLE);
            }
        }

        final TextView title = findViewById(R.id.title);
        if (title != null) {
            final String titleString = getString(R.string.About40683_title);
            if (!titleString.equals("")) {
                title.setText(titleString);
                title.setVisibility(View.VISIBLE);
            }
        }


        final TextView description = findViewById(R.id.description);
        if (description != null) {
            final String descriptionString = getString(R.string.About40683_description);
            if (!descriptionString.equals("")) {
                // Only the description is parsed as HTML; the name and title are set as plain
                // text.
                description.setText(Html.fromHtml(descriptionString));
                description.setVisibility(View.VISIBLE);
            }
        }

        // Each non-empty link string turns this row visible. If all five strings are empty, the
        // row keeps its layout visibility.
        final RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {

            final ImageView facebook = findViewById(R.id.aboutUsFacebook);
            if (facebook != null) {
                final String facebookString = getString(R.string.About40683_facebook);
                if (!facebookString.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);
                    // The listener captures the final string, so the URL is fixed when onCreate
                    // runs.
                    facebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(facebookString);
                        }
                    });
                }
            }

            final ImageView twitter = findViewById(R.id.aboutUsTwitter);
            if (twitter != null) {
                final String twitterString = getString(R.string.About40683_twitter);
                if (!twitterString.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);
                    twitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(twitterString);
                        }
                    });
                }
            }

            final ImageView linkedin = findViewById(R.id.aboutUsLinkedIn);
            if (linkedin != null) {
                final String linkedinString = getString(R.string.About40683_linkedin);
                if (!linkedinString.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedin.setVisibility(View.VISIBLE);
                    linkedin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(linkedinString);
                        }
                    });
                }
            }

            final ImageView googleplus = findViewById(R.id.aboutUsGooglePlus);
            if (googleplus != null) {
                final String googlePlusString = getString(R.string.About40683_googleplus);
                if (!googlePlusString.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    googleplus.setVisibility(View.VISIBLE);
                    googleplus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(googlePlusString);
                        }
                    });
                }
            }

            final ImageView website = findViewById(R.id.aboutUsWebsite);
            if (website != null) {
                final String websiteString = getString(R.string.About40683_website);
                if (!websiteString.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(websiteString);
                        }
                    });
                }
            }
        }

        // The cast result is passed to AdManager without a null check.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad load from onCreate into the same layout when the base class signals a
        // delayed load.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void setContentView() {
        // Supplies about_us_main as this screen's layout.
        setContentView(R.layout.about_us_main);
    }
}
