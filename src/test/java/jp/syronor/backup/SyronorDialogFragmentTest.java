/*
 * Tests SyronorDialogFragment hosted in a FragmentActivity that implements its listener and
 * records each answer with the dialog's id. The show helper builds a two-button dialog, shows it
 * through showDialog and idles the looper, so the fragment's dialog exists before it is returned.
 * The cases cover replacing a dialog that has the same id, delivery of yes, no and cancel, and the
 * single-button HTML form.
 */
package jp.syronor.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyronorDialogFragmentTest {
    /**
     * Public and static so that Robolectric can build it as an activity.
     */
    public static class Host extends FragmentActivity implements SyronorDialogFragment.SyronorDialogListener {
        final List<String> answers = new ArrayList<>();
        public void onPositiveButton(int code) { answers.add("yes " + code); }
        public void onNegativeButton(int code) { answers.add("no " + code); }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private AlertDialog show(int id, String message) {
        // The true flag asks for the two buttons, labelled Go and Stop; the final false leaves the
        // message as text.
        SyronorDialogFragment f = SyronorDialogFragment.dialog(id, "T", message, true, host, "Go", "Stop", false);
        SyronorDialogFragment.showDialog(f, host);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void onlyOneDialogShowsPerId() {
        AlertDialog first = show(5, "one");
        AlertDialog other = show(6, "other");
        AlertDialog second = show(5, "two");
        // Showing id 5 again dismisses the first id-5 dialog, while the id-6 dialog stays on
        // screen.
        assertFalse(first.isShowing());
        assertTrue(other.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void answersReachTheListeningActivity() {
        AlertDialog d = show(7, "m");
        assertEquals("Go", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        show(8, "m").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        show(9, "m").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling counts as a negative answer that carries the dialog's id.
        assertEquals("[yes 7, no 8, no 9]", host.answers.toString());
    }

    @Test
    public void singleButtonDialogAnswersNoAndRendersHtml() {
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(3, "T", "<b>bold</b>", false, host, null, null, true), host);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by the tag DIALOG followed by its id.
        AlertDialog d = (AlertDialog) ((SyronorDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DIALOG3")).getDialog();
        // With the two-button flag false, the positive button is hidden and the negative one takes
        // the default OK label.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // With the HTML flag set, the tags are rendered away and only the text remains.
        assertEquals("bold", Flow.message(d));
        Flow.press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[no 3]", host.answers.toString());
    }
}
