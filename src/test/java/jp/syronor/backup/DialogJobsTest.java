/*
 * Drives CloudBackupActivity in Robolectric through its jobs that only show dialogs: the login
 * status, a plain alert and the offline error, plus the login-expiry bookkeeping. Each test starts
 * a job through a CloudBackup entry point and builds the started activity with Flow.open. It then
 * reads the dialog that activity shows through Flow.dialog, title and message. Flow logs the
 * interface callbacks in order, so a test can assert which of them fired.
 */
package jp.syronor.backup;

import static jp.syronor.backup.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    /**
     * A fresh Flow per test gives each test its own game activity and its own call log.
     */
    private final Flow flow = new Flow();

    @Test
    public void loginStatusShowsNotLoggedIn() {
        // Nothing in this test has stored an ID, so the status is expected to read as not logged
        // in.
        CloudBackup.startShowLoginStatus(flow.game, flow);
        open();
        AlertDialog d = flow.dialog();
        assertEquals(string(R.string.cb_show_not_login_title), title(d));
        assertEquals(string(R.string.cb_show_not_login), message(d));
    }

    @Test
    public void loginStatusShowsLoggedIn() {
        login("u1");
        CloudBackup.startShowLoginStatus(flow.game, flow);
        open();
        AlertDialog d = flow.dialog();
        assertEquals(string(R.string.cb_show_login_title), title(d));
        assertEquals(string(R.string.cb_show_login), message(d));
    }

    @Test
    public void alertShowsTitleAndBodyAndItsOkCloses() {
        // startShowAlert takes no interface argument, so the receiver of onFinish is put on the
        // static field directly.
        CloudBackup.cbInterface = flow;
        CloudBackup.startShowAlert(flow.game, "Saved", "All <b>done</b>");
        CloudBackupActivity activity = open();
        AlertDialog d = flow.dialog();
        assertEquals("Saved", title(d));
        // The body comes back with its tags, so this alert shows the text as given rather than
        // rendering it as HTML.
        assertEquals("All <b>done</b>", message(d));
        // The negative button finishes the activity, leaves STATE_CLOSE and reports onFinish once.
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(CloudBackup.STATE_CLOSE, CloudBackup.getState(activity));
        assertEquals("[onFinish]", flow.calls.toString());
    }

    @Test
    public void offlineShowsErrorButNormalUploadClosesQuietly() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report the device as offline for the
        // rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        login("u1");
        CloudBackup.startLogin(flow.game, flow);
        open();
        assertEquals(string(R.string.cb_offline), message(flow.dialog()));

        // While still offline, a normal upload finishes at once with no dialog, unlike the login
        // job above.
        CloudBackup.startUploadNormalSave(new byte[] {1}, flow.game, flow);
        CloudBackupActivity upload = open();
        assertTrue(upload.isFinishing());
        assertEquals(CloudBackup.STATE_CLOSE, CloudBackup.getState(upload));
    }

    @Test
    public void loginExpiresOnlyAfterAFullPeriodWithoutACheck() {
        Context c = RuntimeEnvironment.getApplication();
        assertFalse(CloudBackup.isLogin(c));
        // With a 60 s period, a login stamped 50 s ago is still valid and one stamped 61 s ago is
        // not.
        CloudBackup.setAvailablePeriodInMills(c, 60_000);
        CloudBackup.setSyronorID(c, "u1");
        CloudBackup.setLoginTime(c, System.currentTimeMillis() - 50_000);
        assertTrue(CloudBackup.isLogin(c));
        // The successful check restamps the login time to now, so the period restarts from each
        // check.
        assertTrue(System.currentTimeMillis() - CloudBackup.getLoginTime(c) < 10_000);
        CloudBackup.setLoginTime(c, System.currentTimeMillis() - 61_000);
        assertFalse(CloudBackup.isLogin(c));
        login("u1");
        // logout ends the login and clears the stored ID.
        CloudBackup.logout(c);
        assertFalse(CloudBackup.isLogin(c));
        assertEquals("", CloudBackup.getSyronorID(c));
    }
}
