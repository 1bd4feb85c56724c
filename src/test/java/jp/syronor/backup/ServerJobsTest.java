/*
 * Tests uploads, downloads and save checks against a CloudSaveServer started for each test. To
 * reach the error paths, some tests stop that server or replace it with a subclass whose handle
 * returns failures. askToDownload builds the usual download case: an old device stores a
 * device-change save, then a new device with the same ID checks for it and starts the download
 * job. check turns the result of either save check into one string, so each outcome is a single
 * assertion.
 */
package jp.syronor.backup;

import static jp.syronor.backup.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import cloudsave.CloudSaveServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Flow flow = new Flow();
    private final String app = flow.game.getPackageName();
    /**
     * Not final, because two tests swap in a subclass with its own handler.
     */
    private CloudSaveServer server = new CloudSaveServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void normalSaveUploadsBytesOrAFileAndClosesButNoMissingFile() throws Exception {
        login("u1");
        // Both a byte array and a File are accepted, and each upload activity finishes by itself
        // once the save is sent.
        CloudBackup.startUploadNormalSave(new byte[] {1, 2, 3}, flow.game, flow);
        CloudBackupActivity first = open();
        await(first::isFinishing);
        File file = new File(flow.game.getFilesDir(), "save.dat");
        // The cast is needed because 0xAF is out of range for Java's signed byte.
        Files.write(file.toPath(), new byte[] {(byte) 0xAF, 0, 9});
        CloudBackup.startUploadNormalSave(file, flow.game, flow);
        CloudBackupActivity second = open();
        await(second::isFinishing);
        // Normal saves pile up on the server in upload order rather than replacing one another.
        assertArrayEquals(new byte[] {1, 2, 3}, server.normalSaves(app, "u1").get(0));
        assertArrayEquals(new byte[] {(byte) 0xAF, 0, 9}, server.normalSaves(app, "u1").get(1));
        // A missing file gives the server error and stores nothing, so the count stays at two.
        CloudBackup.startUploadNormalSave(new File(flow.game.getFilesDir(), "gone.dat"), flow.game, flow);
        open();
        assertEquals(string(R.string.cb_server), message(flow.dialog()));
        assertEquals(2, server.normalSaves(app, "u1").size());
    }

    @Test
    public void normalUploadWithoutTheServersEchoShowsTheServerError() throws Exception {
        server.stop();
        login("u1");
        CloudBackup.startUploadNormalSave(new byte[] {1}, flow.game, flow);
        open();
        assertEquals(string(R.string.cb_server), message(flow.dialog()));
        // Restarted only so that it can be queried: nothing reached it.
        server.start();
        assertTrue(server.normalSaves(app, "u1").isEmpty());
    }

    @Test
    public void deviceChangeUploadStoresLogsOutAndRefusesASecondUnlessOverwritten() {
        // The first device-change upload stores the bytes, logs out and has the game clear its
        // data after onFinish.
        flow.storeDeviceChangeSave("u1", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, server.deviceChangeSave(app, "u1"));
        assertFalse(CloudBackup.isLogin(flow.game));
        assertEquals("[onFinish, requestClearAllData]", flow.calls.toString());

        login("u1");
        // A second device-change upload is refused with the server error, and the stored save is
        // kept.
        flow.uploadForDeviceChange(new byte[] {6});
        assertEquals(string(R.string.cb_server), message(flow.dialog()));
        assertArrayEquals(new byte[] {4, 5}, server.deviceChangeSave(app, "u1"));

        CloudBackup.startLogin(flow.game, flow);
        open();
        flow.dialog().findViewById(R.id.cb_anshin_upload).performClick();
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        // With a save already stored, confirming the upload from the account dialog sets
        // confirmRewrite, so the next upload overwrites.
        assertTrue(flow.calls.contains("requestDeviceChangeUpload true"));
        CloudBackupActivity upload = flow.uploadForDeviceChange(new byte[] {7});
        await(upload::isFinishing);
        assertArrayEquals(new byte[] {7}, server.deviceChangeSave(app, "u1"));
    }

    /** An old device uploads for device change; the new one, with the same ID, is asked to download. */
    private CloudBackupActivity askToDownload() {
        ShadowBuild.setModel("OldPhone");
        // Version 7 is stored with the upload and handed back to the download callbacks as their
        // second argument.
        CloudBackup.setSaveDataVersion(flow.game, "7");
        flow.storeDeviceChangeSave("u1", new byte[] {8, 9});
        ShadowBuild.setModel("NewPhone");
        login("u1");
        CloudBackup.checkDeviceChangeSave(flow.game, new CloudBackup.CheckServerSaveCallback() {
            void callback(boolean deviceChange, int normal, CloudBackup.ServerResponseDeviceChange res) {
                // The check's result goes straight to startDownload, which starts the activity off
                // the main thread, hence awaitStarted.
                CloudBackup.startDownload(flow.game, flow, res);
            }
        });
        awaitStarted();
        return open();
    }

    @Test
    public void downloadHandsTheStoredBytesToBothCallbacks() {
        askToDownload();
        AlertDialog confirm = flow.dialog();
        // The confirmation title begins with the uploading device's model.
        assertEquals("OldPhone" + string(R.string.cb_download_confirm_title), title(confirm));
        // Cleared so that only the calls caused by the confirmation are compared.
        flow.calls.clear();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        await(() -> flow.downloaded != null);
        assertArrayEquals(new byte[] {8, 9}, flow.downloaded);
        assertArrayEquals(new byte[] {8, 9}, flow.unityBuffer.array());
        // Both callbacks get the same bytes, the Unity one wrapped in a ByteBuffer, after
        // onFinish.
        assertEquals("[onFinish, requestDownload 7, requestDownloadForUnity 7]", flow.calls.toString());
    }

    @Test
    public void downloadOfASaveTakenMeanwhileShowsNoDeviceChangeData() throws Exception {
        CloudBackupActivity download = askToDownload();
        flow.dialog();
        // What the confirm's yes does; the looper idles only after another device has committed.
        CloudBackup.download(download);
        // Sleeps while the main looper is idle, at most 1000 × 10 ms, so the commit below is sent
        // only after the download has posted work.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        HashMap<String, String> commit = CloudBackup.getEnvironmentParameters(flow.game);
        commit.put("load_type", "commit");
        // A commit with this game's environment parameters takes the save as another device would,
        // and the pending download then finds no device-change data.
        HttpUtil.query("GET", "https://www.cloud-save.example/cloud_backup/save_download.php", null, commit, null);
        assertEquals(string(R.string.cb_no_device_change_data), message(flow.dialog()));
    }

    @Test
    public void downloadThatTheServerFailsShowsTheServerError() throws Exception {
        server.stop();
        server = new CloudSaveServer() {
            protected void handle(HttpExchange exchange) throws IOException {
                // Every request passes through except load_type=download, which gets a 500 with no
                // body (length -1).
                if (!exchange.getRequestURI().getRawQuery().contains("load_type=download")) super.handle(exchange);
                else exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        };
        server.start();
        askToDownload();
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.cb_server), message(flow.dialog()));
        // A failed download hands nothing to requestDownload.
        assertNull(flow.downloaded);
    }

    @Test
    public void noOnTheDownloadConfirmCloses() {
        CloudBackupActivity download = askToDownload();
        press(flow.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(download.isFinishing());
        // Declining finishes the activity without any bytes reaching the game.
        assertNull(flow.downloaded);
    }

    @Test
    public void commitDownloadCompletionEndsTheTransferAndShowsTheAlert() {
        askToDownload();
        // The game's commit, made without pressing the confirmation, starts the ALERT mode and
        // removes the server's copy.
        CloudBackup.commitDownloadCompletion(flow.game);
        awaitStarted();
        Intent alert = nextStarted();
        assertEquals("ALERT", alert.getStringExtra("MODE"));
        assertEquals(string(R.string.cb_complete_download_title), alert.getStringExtra("ALERT_TITLE"));
        assertNull(server.deviceChangeSave(app, "u1"));
    }

    /**
     * Joins the flag, the number, the result and the device name with spaces, for example "true 1
     * true OldPhone".
     */
    private String check(boolean deviceChange) {
        String[] got = {null};
        CloudBackup.CheckServerSaveCallback callback = new CloudBackup.CheckServerSaveCallback() {
            void callback(boolean change, int normal, CloudBackup.ServerResponseDeviceChange res) {
                got[0] = change + " " + normal + " " + res.result + " " + res.deviceName;
            }
        };
        if (deviceChange) CloudBackup.checkDeviceChangeSave(flow.game, callback);
        else CloudBackup.checkNormalSave(flow.game, callback);
        await(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void checksTellSavesFromNoneAndFromErrors() throws Exception {
        assertEquals("false -1 false ", check(false)); // 9999: no ID
        // The device-change check gives 1 in the second field in every case here, so only the
        // flag, result and name tell its outcomes apart.
        assertEquals("false 1 false ", check(true));
        login("u1");
        // Logged in with nothing stored, the normal check counts 0.
        assertEquals("false 0 false ", check(false));
        assertEquals("false 1 false ", check(true)); // 0
        CloudBackup.upload(new byte[] {1}, flow.game, "normal");
        CloudBackup.upload(new byte[] {2}, flow.game, "change");
        // The change upload logs out when it is done, so an empty ID marks its end, and the user
        // logs in again after it.
        await(() -> server.normalSaves(app, "u1").size() == 1 && CloudBackup.getSyronorID(flow.game).isEmpty());
        login("u1");
        assertEquals("false 1 false ", check(false));
        assertEquals("true 1 true " + android.os.Build.MODEL, check(true));
        server.stop();
        server = new CloudSaveServer() {
            protected void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("busy".getBytes());
                exchange.close();
            }
        };
        server.start();
        // A 200 answer with an unexpected body gives the same -1 as a missing ID.
        assertEquals("false -1 false ", check(false));
    }
}
