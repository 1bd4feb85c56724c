/*
 * Runs the login jobs of CloudBackupActivity against a CloudSaveServer that is started before and
 * stopped after each test. The cases cover the start-up prompt from init, the sign-in buttons and
 * the return from the browser through the syronorbackup scheme. They also cover the account dialog
 * of a logged-in user and a full device move made with ExampleGameActivity. What a return from
 * sign-in does depends on what the server holds for the ID: a device-change save starts a
 * download, a normal save asks whether to keep the login, and no save just closes. Flow provides
 * the game activity, the queue of started intents and the waits for asynchronous server calls.
 */
package jp.syronor.backup;

import static jp.syronor.backup.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import cloudsave.CloudSaveServer;

import java.nio.file.Files;

import jp.syronor.backup.example.ExampleGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final Flow flow = new Flow();
    /**
     * Server lookups are keyed by this package name together with the user ID.
     */
    private final String app = flow.game.getPackageName();
    private final CloudSaveServer server = new CloudSaveServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The browser opens the sign-in page's answer, which Android hands to the activity it resolves to. */
    private CloudBackupActivity returnFromSignIn(String id) {
        // resolveActivity finds the component registered for this browsable VIEW intent, so the
        // test relies on the manifest routing the scheme to CloudBackupActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("syronorbackup://user=" + id));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return Robolectric.buildActivity(CloudBackupActivity.class, intent).setup().get();
    }

    @Test
    public void initAsksToLogInUntilSkippedForGood() {
        // With no login and no skip recorded, init stores the version and starts the activity in
        // LOGIN mode with CAN_SKIP set.
        CloudBackup.init(flow.game, flow, "3");
        assertEquals("3", CloudBackup.getSaveDataVersion(flow.game));
        Intent login = nextStarted();
        assertEquals("LOGIN", login.getStringExtra("MODE"));
        assertTrue(login.getBooleanExtra("CAN_SKIP", false));
        CloudBackupActivity first = Robolectric.buildActivity(CloudBackupActivity.class, login).setup().get();
        // Skipping without the checkbox only closes this time, so the next init prompts again.
        flow.dialog().findViewById(R.id.cb_login_skip).performClick();
        assertTrue(first.isFinishing());

        CloudBackup.init(flow.game, flow, "3");
        open();
        AlertDialog dialog = flow.dialog();
        // Ticking the never checkbox before skipping records the choice, so the following init
        // starts nothing.
        dialog.findViewById(R.id.cb_never_checkbox).performClick();
        dialog.findViewById(R.id.cb_login_skip).performClick();
        CloudBackup.init(flow.game, flow, "3");
        assertNull(nextStarted());

        // Once the skip flag is cleared, a valid login still keeps init from prompting.
        CloudBackup.setSkipLogin(flow.game, false);
        login("u1");
        CloudBackup.init(flow.game, flow, "3");
        assertNull(nextStarted());
    }

    @Test
    public void loginButtonsOpenTheSignInPage() {
        // Both the browser button and the register button open the same URL, built from LOGIN_URL,
        // the package name and the language (en under the test locale). The activity then finishes
        // in STATE_BROWSER.
        for (int button : new int[] {R.id.cb_login_browser, R.id.cb_login_register}) {
            CloudBackup.startLogin(flow.game, flow);
            CloudBackupActivity activity = open();
            flow.dialog().findViewById(button).performClick();
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(LoginFragment.LOGIN_URL + "?p_name=" + app + "&lang=en", browser.getDataString());
            assertEquals(CloudBackup.STATE_BROWSER, CloudBackup.getState(activity));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void loginDialogShownByTheGameCancelsWithoutABackupScreen() {
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Shown straight from a FragmentActivity rather than from CloudBackupActivity, so
        // cancelling it only has to dismiss it.
        LoginFragment.dialog(true).show(game.getSupportFragmentManager(), null);
        AlertDialog dialog = flow.dialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signInWithADeviceChangeSaveStartsItsDownload() {
        ShadowBuild.setModel("OldPhone");
        // storeDeviceChangeSave logs in, uploads and ends logged out, as the old device would; the
        // model set above travels with the save.
        flow.storeDeviceChangeSave("u9", new byte[] {1});
        // Records that the browser was opened, as the login buttons do, before the return arrives.
        CloudBackup.setState(flow.game, CloudBackup.STATE_BROWSER);
        returnFromSignIn("u9");
        assertEquals("u9", CloudBackup.getSyronorID(flow.game));
        assertTrue(CloudBackup.isLogin(flow.game));
        // The server check runs off the main thread, so the download start is awaited; DEVICE_NAME
        // carries the uploading device's model.
        awaitStarted();
        Intent download = nextStarted();
        assertEquals("DOWNLOAD", download.getStringExtra("MODE"));
        assertEquals("OldPhone", download.getStringExtra("DEVICE_NAME"));
    }

    @Test
    public void signInWithANormalSaveAsksToKeepTheLoginAndNoLogsOut() {
        login("u8");
        // The mode string "normal" stores a normal save, and the wait covers the asynchronous
        // upload.
        CloudBackup.upload(new byte[] {1}, flow.game, "normal");
        await(() -> !server.normalSaves(app, "u8").isEmpty());
        CloudBackup.logout(flow.game);
        CloudBackup.setState(flow.game, CloudBackup.STATE_BROWSER);
        CloudBackupActivity activity = returnFromSignIn("u8");
        AlertDialog keep = flow.dialog();
        assertEquals(string(R.string.cb_login_normal_save_title), title(keep));
        // Declining to keep the login leaves the user logged out while the activity finishes.
        press(keep, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(CloudBackup.isLogin(flow.game));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInWithNoSaveCloses() {
        CloudBackup.setState(flow.game, CloudBackup.STATE_BROWSER);
        CloudBackupActivity activity = returnFromSignIn("u7");
        // With nothing stored for u7, the activity finishes by itself after the check, and the
        // login from the return stays valid.
        await(activity::isFinishing);
        assertTrue(CloudBackup.isLogin(flow.game));
    }

    @Test
    public void accountDialogUploadsLogsOutAndOpensTheAccountPage() {
        login("u1");
        CloudBackup.startLogin(flow.game, flow);
        CloudBackupActivity activity = open();
        AlertDialog account = flow.dialog();
        // With no device-change save on the server, the download button is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.cb_anshin_download).getVisibility());
        account.findViewById(R.id.cb_anshin_upload).performClick();
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        // onFinish comes before the game is asked to upload, and confirmRewrite is false because
        // no save was there to overwrite.
        assertEquals("[onFinish, requestDeviceChangeUpload false]", flow.calls.toString());

        CloudBackup.startLogin(flow.game, flow);
        open();
        account = flow.dialog();
        account.findViewById(R.id.cb_anshin_check).performClick();
        // The account page URL carries the package name, the language and the logged-in ID.
        assertEquals("https://www.publisher.example/account/account_check.php?p_name=" + app
                + "&lang=en&kemcoid=u1", nextStarted().getDataString());
        account.findViewById(R.id.cb_anshin_logout).performClick();
        // Logout goes through a confirmation, and its positive answer ends the login.
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(CloudBackup.isLogin(flow.game));
    }

    @Test
    public void accountDialogOffersTheDeviceChangeSave() {
        ShadowBuild.setModel("OldPhone");
        flow.storeDeviceChangeSave("u1", new byte[] {1});
        login("u1");
        CloudBackup.startLogin(flow.game, flow);
        ActivityController<CloudBackupActivity> account = Robolectric.buildActivity(CloudBackupActivity.class, nextStarted()).setup();
        flow.dialog();
        // The dialog fetched next is the restored one, which must still show the download button.
        account.recreate(); // as on a rotation: the dialog comes back from its saved state
        View download = flow.dialog().findViewById(R.id.cb_anshin_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("OldPhone", nextStarted().getStringExtra("DEVICE_NAME"));
    }

    @Test
    public void exampleMovesItsSaveToANewDevice() throws Exception {
        login("u1");
        ExampleGameActivity oldDevice = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Files.write(oldDevice.saveFile().toPath(), new byte[] {3, 1, 4});
        ((ViewGroup) oldDevice.findViewById(android.R.id.content)).getChildAt(0).performClick();
        open();
        flow.dialog().findViewById(R.id.cb_anshin_upload).performClick();
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        // The upload activity finishes after the example's requestClearAllData has deleted the
        // file and committed the upload, and the completion alert is then started.
        await(open()::isFinishing);
        assertFalse(oldDevice.saveFile().exists());
        assertEquals(string(R.string.cb_complete_upload_title), nextStarted().getStringExtra("ALERT_TITLE"));

        // Creating the new device's activity runs init, which prompts for login because the upload
        // logged out.
        ExampleGameActivity newDevice = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        open();
        flow.dialog().findViewById(R.id.cb_login_browser).performClick();
        nextStarted();
        returnFromSignIn("u1");
        // The return finds the device-change save and starts the download job; confirming it makes
        // the example write the bytes and commit the download.
        awaitStarted();
        open();
        press(flow.dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitStarted();
        assertArrayEquals(new byte[] {3, 1, 4}, Files.readAllBytes(newDevice.saveFile().toPath()));
        assertEquals(string(R.string.cb_complete_download_title), nextStarted().getStringExtra("ALERT_TITLE"));
        // After the commit, the server no longer holds a device-change save for u1.
        assertNull(server.deviceChangeSave(app, "u1"));
    }
}
