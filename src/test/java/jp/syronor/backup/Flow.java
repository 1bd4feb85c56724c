package jp.syronor.backup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The game's side of a test: its activity, its CloudBackupInterface, and the waits of a run. */
class Flow implements CloudBackupInterface {
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> calls = new ArrayList<>();
    byte[] downloaded;
    ByteBuffer unityBuffer;
    private Dialog last;

    public void requestDownload(byte[] datas, String logjson) { downloaded = datas; calls.add("requestDownload " + logjson); }
    public void requestDownloadForUnity(ByteBuffer buffer, String logjson) { unityBuffer = buffer; calls.add("requestDownloadForUnity " + logjson); }
    /**
     * Records whether the coming device-change upload is to overwrite a save already on the
     * server.
     */
    public void requestDeviceChangeUpload() { calls.add("requestDeviceChangeUpload " + CloudBackup.confirmRewrite); }
    public void requestClearAllData() { calls.add("requestClearAllData"); }
    public void onFinish() { calls.add("onFinish"); }

    /** Builds CloudBackupActivity from the intent that the entry point started, as Android would. */
    static CloudBackupActivity open() {
        // Takes the intent off the started queue, so each open builds the next job in turn.
        return Robolectric.buildActivity(CloudBackupActivity.class, nextStarted()).setup().get();
    }

    /** The next activity that anything started, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until an activity has been started. */
    static void awaitStarted() {
        // Peeks without taking, so a following nextStarted or open still gets the intent.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Runs the device-change upload job as the game starts it. */
    CloudBackupActivity uploadForDeviceChange(byte[] save) {
        CloudBackup.startUploadDeviceChangeSave(save, game, this);
        return open();
    }

    /** Stores a save for device change on the server through the upload job, which logs out. */
    void storeDeviceChangeSave(String id, byte[] save) {
        login(id);
        // The upload job finishes its activity only once the server has answered.
        await(uploadForDeviceChange(save)::isFinishing);
    }

    /** Idles the main looper while AsyncTasks run on their own threads, for ten seconds at most. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs what AsyncTasks posted back to the main looper. The sleep gives their threads
            // time between idles.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /** The next dialog to show, other than the progress dialog. */
    AlertDialog dialog() {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Skips the dialog returned last time, so two calls never yield the same one.
            // ProgressDialog is an AlertDialog, hence its own exclusion.
            return d != last && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) (last = ShadowDialog.getLatestDialog());
    }

    static String title(AlertDialog d) {
        // The title sits in the library's own view, not in the AlertDialog's title.
        return ((TextView) d.findViewById(R.id.cb_dialog_title_text)).getText().toString();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Lets the click's posted work, such as a dismiss or a finish, run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void login(String id) {
        CloudBackup.setSyronorID(RuntimeEnvironment.getApplication(), id);
        // A login time of now keeps isLogin true for the whole available period.
        CloudBackup.setLoginTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
    }
}
