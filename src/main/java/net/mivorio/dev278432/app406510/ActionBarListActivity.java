package net.mivorio.dev278432.app406510;

import android.widget.AdapterView;

/**
 * Adds no members, so subclasses get MivorioActivity behaviour and must implement onItemClick.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
