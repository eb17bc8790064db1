package net.mivorio.dev278432.app406510;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The shared player service.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
