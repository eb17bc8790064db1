/*
 * Builds a contact screen from string resources. Each non-empty phone, email, website, address and
 * description string reveals its row in the layout, fills in its text, and attaches a click
 * handler that passes the value to IntentLauncher to dial, mail, browse or show a map. Separators
 * appear only between sections that both have content. The options menu adds an add-contact action
 * that packs the same strings into an ACTION_INSERT intent for the contacts app, mapping labels to
 * phone types and giving the phones successive extra keys. The remaining overrides tint the icons
 * once a toolbar swatch arrives and return fixed settings for navigation and analytics.
 */
package net.mivorio.dev278432.app406510;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Contact Us Activity
 */
public class Contact18465 extends MivorioActivity {

    /**
     * Static, so all instances of this activity share one checker; isParentReachable queries it
     * with this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * An instance field, so each newly created activity starts at -1 and does the lookup once in
     * onCreate.
     */
    int appNameResId = -1;

    /**
     * Stays null until onCreateOptionsMenu inflates the menu and looks up the add-contact item.
     */
    private MenuItem addContactItem;
    private int lastState = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // -1 means the id has not been fetched yet, so the lookup runs only while the field still
        // holds that value.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Every view lookup below is null-checked, so a layout that lacks an id leaves that part
        // unset instead of throwing.
        setToolbarTitle(R.string.Contact18465_activity_title);

        // The same title string is also used as the map label when the address row is tapped.
        final String title = getString(R.string.Contact18465_title);
        if (!title.equals("")) {
            TextView titleText = (TextView) findViewById(R.id.title);
            if (titleText != null) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }
        }

        // An empty resource string means the section is absent. The has-flags decide which rows
        // are shown and also which separators appear between them.
        final String phone1 = getString(R.string.Contact18465_phone1);
        boolean hasPhone1 = !phone1.equals("");
        final String phone2 = getString(R.string.Contact18465_phone2);
        boolean hasPhone2 = !phone2.equals("");
        final String phone3 = getString(R.string.Contact18465_phone3);
        boolean hasPhone3 = !phone3.equals("");
        final String phone4 = getString(R.string.Contact18465_phone4);
        boolean hasPhone4 = !phone4.equals("");
        final String email = getString(R.string.Contact18465_email);
        boolean hasEmail = !email.equals("");
        final String website = getString(R.string.Contact18465_website_url);
        boolean hasWebsite = !website.equals("");
        final String address = getString(R.string.Contact18465_address_text);
        boolean hasAddress = !address.equals("");
        final String description = getString(R.string.Contact18465_description);
        boolean hasDescription = !description.equals("");

        // A phone row is shown only when both its number string and its layout exist. Its label
        // comes from a matching label resource, and a tap dials the number captured in the final
        // local.
        if (hasPhone1) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone1Layout);
            TextView phoneText = (TextView) findViewById(R.id.phone1);
            TextView labelText = (TextView) findViewById(R.id.phone1Label);
            ImageView icon = (ImageView) findViewById(R.id.phone1Icon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneText != null) phoneText.setText(phone1);
                final String label = getString(R.string.Contact18465_phone1_label);
                if (labelText != null) labelText.setText(label);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.dialPhone(Contact18465.this, phone1);
                    }
                });
            }
        }

        if (hasPhone2) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone2Layout);
            TextView phoneText = (TextView) findViewById(R.id.phone2);
            TextView labelText = (TextView) findViewById(R.id.phone2Label);
            ImageView icon = (ImageView) findViewById(R.id.phone2Icon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneText != null) phoneText.setText(phone2);
                final String label = getString(R.string.Contact18465_phone2_label);
                if (labelText != null) labelText.setText(label);

                // This row's icon is made visible only when no earlier phone exists, so among rows
                // 2 to 4 only the topmost present row gets an icon. Example: phone1 empty, phone2
                // set, so this icon shows.
                if (icon != null && !hasPhone1) icon.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.dialPhone(Contact18465.this, phone2);
                    }
                });
            }
        }

        if (hasPhone3) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone3Layout);
            TextView phoneText = (TextView) findViewById(R.id.phone3);
            TextView labelText = (TextView) findViewById(R.id.phone3Label);
            ImageView icon = (ImageView) findViewById(R.id.phone3Icon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneText != null) phoneText.setText(phone3);
                final String label = getString(R.string.Contact18465_phone3_label);
                if (labelText != null) labelText.setText(label);

                // Needs both earlier phones to be absent. Example: phone1 empty and phone2 set
                // makes hasPhone2 true, so phone3Icon is not made visible.
                if (icon != null && !hasPhone1 && !hasPhone2) icon.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.dialPhone(Contact18465.this, phone3);
                    }
                });
            }
        }
        
        if (hasPhone4) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone4Layout);
            TextView phoneText = (TextView) findViewById(R.id.phone4);
            TextView labelText = (TextView) findViewById(R.id.phone4Label);
            ImageView icon = (ImageView) findViewById(R.id.phone4Icon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneText != null) phoneText.setText(phone4);
                final String label = getString(R.string.Contact18465_phone4_label);
                if (labelText != null) labelText.setText(label);

                // Same rule extended to three predecessors: phone4Icon shows only when phones 1 to
                // 3 are all empty.
                if (icon != null && !hasPhone1 && !hasPhone2 && !hasPhone3) icon.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.dialPhone(Contact18465.this, phone4);
                    }
                });
            }
        }

        // The rule under the phone block appears only when there is at least one phone and some
        // later section (email, website or address) follows it. The description has its own
        // separator.
        if (hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) {
            // if any subsequent data items exist, a horizontal rule is rendered below the phone numbers
            if (hasEmail || hasWebsite || hasAddress) {
                View rule = findViewById(R.id.phoneSeparator);
                if (rule != null) rule.setVisibility(View.VISIBLE);
            }
        }

        if (hasEmail) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.emailLayout);
            TextView emailText = (TextView) findViewById(R.id.email);
            ImageView icon = (ImageView) findViewById(R.id.emailIcon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (emailText != null) emailText.setText(email);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the address with an empty subject and an empty body.
                        IntentLauncher.sendEmail(Contact18465.this, email, "", "");
                    }
                });
                
                // if either website or address exist, a horizontal rule is rendered below the email section
                if (hasWebsite || hasAddress) {
                    View rule = findViewById(R.id.emailSeparator);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                }

            }
        }

        if (hasWebsite) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView urlText = (TextView) findViewById(R.id.website);
            ImageView icon = (ImageView) findViewById(R.id.websiteIcon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (urlText != null) urlText.setText(website);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this handler catches ActivityNotFoundException; if no app can open
                        // the URL, a short toast appears instead of a crash.
                        try {
                            IntentLauncher.launchUrl(Contact18465.this, website);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(Contact18465.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // if address exists, a horizontal rule is rendered below the website section
                if (hasAddress) {
                    View rule = findViewById(R.id.websiteSeparator);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                }

            }
        }

        if (hasAddress) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView addressText = (TextView) findViewById(R.id.addressText);
            ImageView icon = (ImageView) findViewById(R.id.addressIcon);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                // The address resource is treated as HTML, so any markup is rendered as styling
                // rather than shown as raw text.
                if (addressText != null) addressText.setText(Html.fromHtml(address));

                // Read once during setup. Any non-empty value sends the tap to the
                // coordinate-based map, not to an address search.
                final String coords = getString(R.string.Contact18465_address_coordinates);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the screen title as the map label and falls back to the address as
                        // plain text. Example: empty title and address "<b>1 Main St</b>" gives
                        // the label "1 Main St".
                        String label = title;
                        if (label.equals("")) {
                            label = Html.fromHtml(address).toString();
                        }
                        if (!coords.equals("")) {
                            IntentLauncher.showMapAtCoordinates(Contact18465.this, coords, label);
                        }
                        else {
                            // Html.fromHtml(...).toString() removes the markup so the map search
                            // gets plain text.
                            IntentLauncher.showMapAtAddress(Contact18465.this, Html.fromHtml(address).toString(), label);
                        }
                    }
                });

            }
        }

        if (hasDescription) {

            TextView descriptionText = (TextView) findViewById(R.id.description);

            View rule = findViewById(R.id.descriptionSeparator);
            // The description rule appears only when at least one section sits above it, so a
            // screen with only a description shows no leading line.
            if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) && rule != null) {
                rule.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
                descriptionText.setVisibility(View.VISIBLE);
                // The description is rendered from HTML, like the address.
                descriptionText.setText(Html.fromHtml(description));
            }
        }

        // Loads the content ad into its container. onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_us_options_menu, menu);

        addContactItem = menu.findItem(R.id.add_contact);

        // Returns the superclass result after inflating, so the base class still decides whether
        // the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Compares the label with the localized work, home, mobile and fax strings and returns the
     * matching ContactsContract phone type. An empty label counts as work, fax maps to work fax,
     * and any other text returns 0. Callers treat 0 as "pass the label itself as a custom type".
     */
    private int labelToPhoneType(String label) {
        int rval = 0;
        if (label.equals(getString(R.string.contact_us_phone_label_work))) {
            rval = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
            rval = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
            rval = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
            rval = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        else if (label.equals("")) {
            rval = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        return rval;
    }

    /**
     * Steps through the contacts insert extras phone, then secondary_phone, then tertiary_phone,
     * starting from "". Once at tertiary_phone it stays there, and any unknown key also yields
     * tertiary_phone. A fourth call would therefore reuse the third key, which is why phone4 is
     * guarded by a count.
     */
    private static String nextPhoneKey(String key) {
        String rval = "tertiary_phone";
        if (key.equals("")) {
            rval = "phone";
        }
        else if (key.equals("phone")) {
            rval = "secondary_phone";
        }
        else if (key.equals("secondary_phone")) {
            rval = "tertiary_phone";
        }
        else if (key.equals("tertiary_phone")) {
            rval = "tertiary_phone";
        }
        return rval;
    }

    /**
     * Mirrors nextPhoneKey for the matching type extras, so each number and its type stay paired
     * when both are advanced together.
     */
    private static String nextPhoneTypeKey(String key) {
        String rval = "tertiary_phone_type";
        if (key.equals("")) {
            rval = "phone_type";
        }
        else if (key.equals("phone_type")) {
            rval = "secondary_phone_type";
        }
        else if (key.equals("secondary_phone_type")) {
            rval = "tertiary_phone_type";
        }
        else if (key.equals("tertiary_phone_type")) {
            rval = "tertiary_phone_type";
        }
        return rval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.add_contact) {
            // Opens the contacts app's new-contact editor, pre-filled with the extras added below.
            Intent insert = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            // phoneKey and phoneTypeKey start empty, so the first phone found, whichever it is,
            // takes the primary slot.
            int phonesFound = 0;
            String phoneKey = "";
            String phoneTypeKey = "";

            // Proper/User friendly name
            final String title = getString(R.string.Contact18465_activity_title);
            // Uses the activity title, not the on-screen title string, and puts it in both the
            // name and the company fields.
            if (!title.equals("")) {
                final String company = title;
                insert.putExtra(ContactsContract.Intents.Insert.NAME, title);
                insert.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
            }

            // Phones
            final String phone1 = getString(R.string.Contact18465_phone1);
            if (!phone1.equals("")) {
                final String phone1Label = getString(R.string.Contact18465_phone1_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                insert.putExtra(phoneKey, phone1);

                // process label
                int phoneType = labelToPhoneType(phone1Label);
                // A recognised label is stored as an integer type. An unrecognised label is stored
                // as the raw string under the same type key.
                if (phoneType != 0) {
                    insert.putExtra(phoneTypeKey, phoneType);
                }
                else {
                    insert.putExtra(phoneTypeKey, phone1Label);
                }

                phonesFound++;
            }

            final String phone2 = getString(R.string.Contact18465_phone2);
            if (!phone2.equals("")) {
                final String phone2Label = getString(R.string.Contact18465_phone2_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                insert.putExtra(phoneKey, phone2);

                // process label
                int phoneType = labelToPhoneType(phone2Label);
                if (phoneType != 0) {
                    insert.putExtra(phoneTypeKey, phoneType);
                }
                else {
                    insert.putExtra(phoneTypeKey, phone2Label);
                }

                phonesFound++;
            }

            final String phone3 = getString(R.string.Contact18465_phone3);
            if (!phone3.equals("")) {
                final String phone3Label = getString(R.string.Contact18465_phone3_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                insert.putExtra(phoneKey, phone3);

                // process label
                int phoneType = labelToPhoneType(phone3Label);
                if (phoneType != 0) {
                    insert.putExtra(phoneTypeKey, phoneType);
                }
                else {
                    insert.putExtra(phoneTypeKey, phone3Label);
                }

                phonesFound++;
            }

            // Contacts insert has only three phone slots, so phone4 is added only when fewer than
            // three earlier phones were added. Example: phone1 and phone3 set gives phonesFound 2,
            // and phone4 goes to tertiary_phone. With all three present, phone4 is skipped rather
            // than overwriting the third.
            if (phonesFound < 3) {
                final String phone4 = getString(R.string.Contact18465_phone4);
                if (!phone4.equals("")) {
                    final String phone4Label = getString(R.string.Contact18465_phone4_label);
                    phoneKey = nextPhoneKey(phoneKey);
                    phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                    insert.putExtra(phoneKey, phone4);

                    // process label
                    int phoneType = labelToPhoneType(phone4Label);
                    if (phoneType != 0) {
                        insert.putExtra(phoneTypeKey, phoneType);
                    }
                    else {
                        insert.putExtra(phoneTypeKey, phone4Label);
                    }

                }
            }

            // Email
            final String email = getString(R.string.Contact18465_email);
            if (!email.equals("")) {
                insert.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                // Email is always tagged as a work address.
                insert.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            // Address
            final String address = getString(R.string.Contact18465_address_text);
            if (!address.equals("")) {
                // Removes the HTML markup so the postal field gets plain text.
                final String formatted = Html.fromHtml(address).toString();
                insert.putExtra(ContactsContract.Intents.Insert.POSTAL, formatted);
                insert.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }

            // If no contacts app can take the insert intent, a toast is shown and the menu action
            // still counts as handled.
            try {
                startActivity(insert);
            }
            catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
            }

            // Returning true consumes the add-contact selection. Other items go to the superclass.
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs the same ad load as onCreate into the same container, after the superclass handles
        // the delayed-load event.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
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
    protected void onToolbarSwatchReady(final int vibrantSwatch, final int vibrantSwatchText) {

        // A swatch of 0 means no colour is available, so the icons keep their default tint.
        if (vibrantSwatch != 0) {

            ImageView phoneIcon = (ImageView) findViewById(R.id.phone1Icon);
            // SRC_IN replaces the icon's colours with the swatch colour while keeping its
            // transparency. Icons are tinted whether or not their rows are visible.
            if (phoneIcon != null) phoneIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);
            phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
            if (phoneIcon != null) phoneIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);
            phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
            if (phoneIcon != null) phoneIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);
            phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
            if (phoneIcon != null) phoneIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);

            ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
            if (emailIcon != null) emailIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);

            ImageView urlIcon = (ImageView) findViewById(R.id.websiteIcon);
            if (urlIcon != null) urlIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);

            ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
            if (addressIcon != null) addressIcon.setColorFilter(vibrantSwatch, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Contact18465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Contact";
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

        // Reachability is decided by the shared static checker, called with this activity and the
        // key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the layout that all of onCreate's view lookups
        // search.
        setContentView(R.layout.contact_us_main);
    }
}
