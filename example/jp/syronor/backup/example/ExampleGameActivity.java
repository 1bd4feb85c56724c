package jp.syronor.backup.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.syronor.backup.CloudBackup;
import jp.syronor.backup.CloudBackupInterface;

/**
 * Example of a game's side of the library: its save is one file, which the player can back up
 * and move to a new device from the "Cloud backup" button.
 */
public class ExampleGameActivity extends Activity implements CloudBackupInterface {
    /** The version of this game's save format, stored with every upload. */
    public static final String SAVE_DATA_VERSION = "1";

    public File saveFile() {
        return new File(getFilesDir(), "save.dat");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button backup = new Button(this);
        backup.setText("Cloud backup");
        backup.setOnClickListener(v -> CloudBackup.startLogin(this, this));
        setContentView(backup);
        // Asks the player to log in unless already logged in or the "never" box was ticked with
        // skip; the stored version goes with every upload.
        CloudBackup.init(this, this, SAVE_DATA_VERSION);
    }

    @Override
    public void requestDeviceChangeUpload() {
        CloudBackup.startUploadDeviceChangeSave(saveFile(), this, this);
    }

    @Override
    public void requestDownload(byte[] datas, String saveDataVersion) {
        try (FileOutputStream out = new FileOutputStream(saveFile())) {
            out.write(datas);
        } catch (IOException e) {
            Log.e("ExampleGame", "The downloaded save could not be written", e);
            return;
        }
        // Committing removes the device-change save from the server, so it comes only after the
        // bytes are on disk. A failed write returns first and leaves the save there.
        CloudBackup.commitDownloadCompletion(this);
    }

    @Override
    public void requestDownloadForUnity(ByteBuffer buffer, String saveDataVersion) {
        // A Unity game takes the same bytes here; this game takes them in requestDownload.
    }

    @Override
    public void requestClearAllData() {
        // The save now lives on the server. The old device drops its copy before confirming the
        // upload, which shows the completion alert.
        saveFile().delete();
        CloudBackup.commitUploadCompletion(this);
    }

    @Override
    public void onFinish() {
    }
}
