/*
 * Runs SetRingtoneService under Robolectric with an audio item, an asset folder and a ringtone
 * type, then checks the local broadcast it replies with, the MediaStore entry it inserts and the
 * system default it sets. listen registers, before each test, one receiver that records the action
 * of every RINGTONE_SET or ERROR broadcast; set builds the intent, starts the service once and
 * idles the main looper so those broadcasts arrive before the test reads replies.
 */
package net.mivorio.dev278432.app406510;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as a station starts it, with a tiny test asset (src/test/assets/tones/beep.ogg). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and its reply actions.
     */
    private static final String S = "net.mivorio.dev278432.app406510.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; tests read the last one, the reply to the latest set.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void setsAnAssetAsTheDefaultOfEachType() throws IOException {
        // Read again after each set, so each pass finds the entry that pass inserted at the end.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // One pass per type, each inserting one more entry, so the third pass, for alarms, expects
        // id 3.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            set(new AudioItem("beep.ogg", "Beep", "", AudioItem.TrackType.ASSET), type);
            assertEquals(S + "RINGTONE_SET", replies.get(replies.size() - 1));
            ShadowContentResolver.InsertStatement entry = inserts.get(inserts.size() - 1);
            // The resolver numbers its entries 1, 2, 3 …
            assertEquals(ContentUris.withAppendedId(entry.getUri(), inserts.size()),
                    RingtoneManager.getActualDefaultRingtoneUri(app, type));
            ContentValues values = entry.getContentValues();
            // IS_ALARM is true only for the alarm type and false for ringtone and notification.
            assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            // The DATA column names the file the service wrote, which must hold exactly the
            // asset's bytes.
            assertArrayEquals("OggS tiny test tone".getBytes(),
                    Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        }
    }

    @Test
    public void aMissingAssetIsAnErrorAndChangesNothing() {
        set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", replies.get(replies.size() - 1));
        // No default was set before, so a failed set must leave it null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void set(AudioItem item, int type) {
        // AUDIO_FOLDER names the assets subfolder the item's file name is looked up in.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "tones")
                .putExtra(S + "RINGTONE_TYPE", type);
        // create then startCommand with flags 0 and start id 1 delivers the intent as the system
        // would after starting the service.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idling runs the main-thread work queued so far, which delivers the reply broadcasts to
        // the receiver.
        shadowOf(getMainLooper()).idle();
    }
}
