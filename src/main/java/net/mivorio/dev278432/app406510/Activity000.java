/*
 * Builds a launcher list from the screens the package declares, leaving out this one, and adds one
 * extra entry for the store link. classNames and titles are parallel lists filled in the same
 * order, so a list position indexes both. onItemClick looks up the class name at that position and
 * either runs Market37055 or starts that activity by name.
 */
package net.mivorio.dev278432.app406510;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every screen the manifest declares, under its title, and opens the one
 * chosen.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    final List<String> classNames = new ArrayList<String>();
    final List<CharSequence> titles = new ArrayList<CharSequence>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
        final PackageManager pm = getPackageManager();
        try {
            // Without the GET_ACTIVITIES flag, PackageInfo.activities would be null and this loop
            // would fail.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // The launcher's own entry is skipped so that it does not list itself.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app is asking about its own package, so it must be installed; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The store link is not a screen: choosing it runs Market37055.
        classNames.add(Market37055.class.getName());
        titles.add(getText(R.string.Market37055_activity_title));
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The store entry is always the last one added, so its position holds Market37055's name
        // rather than a declared screen.
        if (classNames.get(position).equals(Market37055.class.getName())) {
            new Market37055().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, classNames.get(position)));
        }
    }
}
