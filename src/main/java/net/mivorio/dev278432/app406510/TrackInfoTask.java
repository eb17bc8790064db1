package net.mivorio.dev278432.app406510;

import android.os.AsyncTask;

/**
 * The common type of the info lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask), so a screen
 * can hold the running one and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
