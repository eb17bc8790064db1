package net.mivorio.dev278432.app406510;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the station screens under Robolectric: the one player service the
 * screens bind to and start, and every other service they start, run as the system would.
 */
class StationHost {
    static final String P = "net.mivorio.dev278432.app406510.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    /** Every service intent the app started, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    private int startId;

    ActivityController<? extends Activity> screen;

    StationHost() {
        // A fresh process: no receivers of an earlier test's screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), player.get().onBind(null));
        // A screen that binds the cache service gets the cache service
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        // Info tasks and other AsyncTasks run at once, on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens a screen from the launcher's list, as the user does, and runs what it starts. */
    <T extends Activity> T open(Class<T> screen) {
        final Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(launcher.classNames.indexOf(screen.getName()));
        final ActivityController<T> controller =
            Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        this.screen = controller;
        run();
        layOut(controller.get());
        return controller.get();
    }

    /** Saves the station's playlist as one remote file track, "Song", and gives the file's URL. */
    String savePlaylistOfOneFile(Class<? extends Activity> station) throws IOException {
        final String name = station.getSimpleName();
        final String file = "http://localhost:18000/" + name + "/song.mp3";
        final FileOutputStream out = app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
        out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + station.getName() + "\",\"title\":\""
            + name + "\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,\"tracks\":[{\"uri\":\""
            + file + "\",\"title\":\"Song\",\"description\":\"About Song\",\"type\":\"REMOTE\"}]}").getBytes("UTF-8"));
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 100));
        return file;
    }

    /** Ends the process: the screens and services of this test hear nothing of the next one. */
    void finish() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        player.destroy();
    }

    /** Leaves the open screen (back), and runs what that starts. */
    void close() {
        screen.pause().stop().destroy();
        run();
    }

    /** Runs the services the app started until none is left, idling the main thread between. */
    void run() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (cache == null) {
                    cache = Robolectric.buildService(AudioCacheService.class, intent).create();
                }
                cache.get().onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                        .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The last service intent started with this action. */
    Intent lastStarted(String action) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (action.equals(started.get(i).getAction())) {
                return started.get(i);
            }
        }
        return null;
    }

    /** Lays the screen out, so its list has its rows. */
    static void layOut(Activity screen) {
        final View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The row of the list at a position. */
    static View row(Activity screen, int position) {
        layOut(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    void pick(Activity screen, int position, String entry) {
        row(screen, position).performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }
}
