package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Displays a message if the track info could not be retrieved.
 *
 */
final class ToastRunnable implements Runnable {

  /**
   * Enclosing instance.
   */
  final Radio257577 outer;

  /**
   * Constructs a new task, binding the given final fields.
   * @param outer     The enclosing instance.
   */
  ToastRunnable(Radio257577 outer) {
    this.outer = outer;
  }

  /**
   * Dismisses the progress dialog and displays an error message.
   * @see Runnable#run()
   */
  @SuppressWarnings("deprecation")
  @Override
  public final void run() {
    // Uses the enclosing instance as the Toast context. Toast needs a thread with a Looper, such
    // as the main thread.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
