/*
 * Builds AlertDialogs from a Bundle of title, message, button labels and flags, and forwards
 * button presses and cancellation to a weakly held listener under the dialog's integer id. The
 * dialog() factories fill that Bundle and record whether the listener is a target fragment (1) or
 * an activity (2). onAttach binds an activity listener and onCreateDialog binds a target-fragment
 * listener. The showDialog helpers add the fragment in a transaction, and onCreateDialog first
 * dismisses any other showing dialog with the same id, so ids act as exclusivity keys.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows a title/message dialog and reports button presses to a SyronorDialogListener by dialog id.
 * The listener is an activity or a target fragment and is held weakly, so the dialog never keeps
 * it alive.
 */
public class SyronorDialogFragment extends DialogFragment {
    /**
     * Keys into the arguments Bundle written by dialog(); onCreateDialog reads them back, so the
     * values persist when the fragment is recreated.
     */
    public static final String DIALOG_ID = "DIALOG_ID";
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String POSITIVE_TEXT = "POSITIVE_TEXT";
    public static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
    public static final String TARGET_IS_FRAGMENT = "TARGET_IS_FRAGMENT";
    public static final String HAS_YES_NO = "HAS_YES_NO";
    public static final String HTML_MESSAGE = "HTML_MESSAGE";

    /**
     * Set in dialog() so showDialog(fragment, activity) can build its tag before the dialog
     * exists, then re-read from the arguments in onCreateDialog because a recreated instance
     * starts at 0.
     */
    private int dialogId = 0;
    /**
     * Null until onAttach or onCreateDialog binds a listener; each callback checks both the
     * reference and its referent, so a collected listener is skipped silently.
     */
    private WeakReference<SyronorDialogListener> listener;

    /**
     * Called by deleteDialog on an older showing dialog just before it is dismissed for a newer
     * one with the same id; empty here, for subclasses to override.
     */
    protected void onDismissExclusiveDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Only listeners recorded as activities (value 2) bind here; a target fragment binds later
        // in onCreateDialog, and a listener of neither kind is never bound, so its buttons only
        // dismiss.
        if (activity instanceof SyronorDialogListener &&
                getArguments().getInt(TARGET_IS_FRAGMENT) == 2) {
            listener = new WeakReference<SyronorDialogListener>((SyronorDialogListener) activity);
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // if a dialog of the same type exist, close it.
        dialogId = getArguments().getInt(DIALOG_ID);
        // Only one showing dialog per id. Any other SyronorDialogFragment with this id is dismissed
        // before the new dialog is built.
        deleteDialog(getFragmentManager(), dialogId);

        String title = getArguments().getString(TITLE);
        String message = "";
        if (title == null) {
            title = "";
        }
        String messageOriginal = getArguments().getString(MESSAGE);
        if (messageOriginal != null) {
            message = messageOriginal;
        }

        // Missing labels fall back to the cb_yes and cb_no strings for the two-button form.
        String positive = getArguments().getString(POSITIVE_TEXT);
        if (positive == null) {
            positive = getString(R.string.cb_yes);
        }

        String negative = getArguments().getString(NEGATIVE_TEXT);
        if (negative == null) {
            negative = getString(R.string.cb_no);
        }
        // The single button takes its label from the same POSITIVE_TEXT key, defaulting to "OK";
        // showDialog(id, message, activity) passes null there, so its dialog shows "OK".
        String ok = getArguments().getString(POSITIVE_TEXT);
        if (ok == null) {
            ok = "OK";
        }
        boolean yesNo = getArguments().getBoolean(HAS_YES_NO);

        if (!(listener instanceof SyronorDialogListener) && getArguments().getInt(TARGET_IS_FRAGMENT) == 1 &&
                getTargetFragment() instanceof SyronorDialogListener) {
            // if the instantiation context is not Activity but Fragment
            listener = new WeakReference<SyronorDialogListener>((SyronorDialogListener) getTargetFragment());
        }

        boolean html = getArguments().getBoolean(HTML_MESSAGE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.cb_dialog_title, getActivity().findViewById(R.id.layout_root));
        TextView titleView = layout.findViewById(R.id.cb_dialog_title_text);
        titleView.setText(title);
        builder.setCustomTitle(layout);
        builder.setCancelable(false);

        // With HTML_MESSAGE set, HTML markup in the message is rendered rather than shown
        // literally.
        if (html) {
            builder.setMessage(Html.fromHtml(message));
        } else {
            builder.setMessage(message);
        }

        // The two-button form maps each button to its own callback; the single-button form puts
        // its one button in the negative slot, so it reports onNegativeButton just as No does.
        if (yesNo) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onNegativeButton(dialogId);
                    }
                }
            });

            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onPositiveButton(dialogId);
                    }
                }
            });
        } else {
            builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onNegativeButton(dialogId);
                    }
                }
            });
        }
        // The fragment stays cancelable and outside taps cancel, so Back or a tap outside reaches
        // onCancel, which reports a negative press.
        setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    public static SyronorDialogFragment dialog(int id, String title, String message, boolean hasYesNo,
                                             SyronorDialogListener listener,
                                             String positive, String negative, boolean html) {
        final SyronorDialogFragment newFragment = new SyronorDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putInt(DIALOG_ID, id);
        bundle.putBoolean(HAS_YES_NO, hasYesNo);
        bundle.putString(POSITIVE_TEXT, positive);
        bundle.putString(NEGATIVE_TEXT, negative);
        bundle.putBoolean(HTML_MESSAGE, html);

        if (listener instanceof Fragment) {
            bundle.putInt(TARGET_IS_FRAGMENT, 1);
            newFragment.setTargetFragment((Fragment) listener, id);
        } else if (listener instanceof FragmentActivity) {
            bundle.putInt(TARGET_IS_FRAGMENT, 2);
        }

        newFragment.dialogId = id;
        newFragment.setArguments(bundle);

        return newFragment;
    }

    public static SyronorDialogFragment dialog(int id, String title, String message, boolean hasYesNo,
                                             SyronorDialogListener listener) {
        return dialog(id, title, message, hasYesNo, listener, null, null, false);
    }

    /**
     * Shows a single-button message with an empty title, added with no tag; the activity hears the
     * close only when it implements the listener.
     */
    public static void showDialog(int id, String message, FragmentActivity activity) {
        SyronorDialogFragment fragment;

        if (activity instanceof SyronorDialogFragment.SyronorDialogListener) {
            fragment = SyronorDialogFragment.dialog(id, "", message, false,
                    (SyronorDialogListener) activity);
        } else {
            fragment = SyronorDialogFragment.dialog(id, "", message, false,
                    null);
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(fragment, null);
        // commitAllowingStateLoss lets this run after the activity has saved its state without
        // throwing, at the cost that the added dialog may be missing after a restore.
        transaction.commitAllowingStateLoss();
    }

    public static void showDialog(SyronorDialogFragment fragment, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Tagged DIALOG plus the id, e.g. id 3 gives DIALOG3; exclusivity does not rest on tags,
        // since deleteDialog compares dialogId.
        transaction.add(fragment, "DIALOG" + fragment.dialogId);
        transaction.commitAllowingStateLoss();
    }

    private static void deleteDialog(FragmentManager fm, int dialogId) {
        List<Fragment> fragmentList = fm.getFragments();

        if (fragmentList == null) {
            return;
        }

        for (Fragment f : fragmentList) {
            if (!(f instanceof SyronorDialogFragment)) {
                continue;
            }

            SyronorDialogFragment fragment = (SyronorDialogFragment) f;

            // Only dialogs currently showing are dismissed; the fragment running this is still
            // building its dialog, so getDialog() is null for it and it does not remove itself.
            Dialog dialog = fragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                if (dialogId == fragment.dialogId) {
                    fragment.onDismissExclusiveDialog();
                    fragment.dismissAllowingStateLoss(); // close the same dialog
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null && listener.get() != null) {
            listener.get().onNegativeButton(dialogId);
        }
        super.onCancel(dialog);
    }

    /**
     * Callbacks receive the dialog id as requestCode, so one listener can tell several dialogs
     * apart.
     */
    public interface SyronorDialogListener {
        public void onPositiveButton(int requestCode);

        public void onNegativeButton(int requestCode);
    }

}
