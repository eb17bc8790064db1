/*
 * An abstract DashboardActivity base; its subclasses must implement onItemClick.
 */
package net.mivorio.dev278432.app406510;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
