/*
 * Builds the cloud-backup login dialog from the cb_login layout. Its browser and register buttons
 * both open the login page, and its skip button dismisses the dialog, storing the skip preference
 * only if asked. Create it through dialog(), because onCreateDialog reads the CAN_SKIP argument
 * that dialog() stores. When the host is a CloudBackupActivity, skipping or cancelling calls its
 * close(), while a successful browser launch finishes it. A failed launch shows an error dialog
 * through SyronorDialogFragment instead.
 */
package jp.syronor.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class LoginFragment extends DialogFragment {

    public static final String LOGIN_URL = "https://www.publisher.example/id/jump.php";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.cb_login, null);

        builder.setView(dialogLayout);

        final Button browserBtn = dialogLayout.findViewById(R.id.cb_login_browser);

        if (browserBtn != null) {
            browserBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBrowser();
                }
            });
        }

        final Button registerBtn = dialogLayout.findViewById(R.id.cb_login_register);

        if (registerBtn != null) {
            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // navigate to the login URL
                    launchBrowser();
                }
            });
        }

        final CheckBox never = dialogLayout.findViewById(R.id.cb_never_checkbox);
        // getArguments() is null for an instance not made by dialog(), which would throw here; a
        // bundle without CAN_SKIP reads as false and hides the checkbox.
        boolean canSkip = getArguments().getBoolean("CAN_SKIP");

        if (!canSkip) {
            never.setVisibility(View.GONE);
        }

        Button skipBtn = dialogLayout.findViewById(R.id.cb_login_skip);

        if (skipBtn != null) {
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The skip preference is written only when the box is ticked; otherwise
                    // skipping just dismisses this time.
                    if (never.isChecked()) {
                        CloudBackup.setSkipLogin(getActivity(), true);
                    }
                    dismiss();
                    if (getActivity() instanceof CloudBackupActivity) {
                        ((CloudBackupActivity) getActivity()).close();
                    }
                }
            });
        }

        return builder.create();
    }

    private void launchBrowser() {
        try {
            Locale locale = Locale.getDefault();
            // The query adds the package name and a language, e.g. a Japanese device gets
            // LOGIN_URL?p_name=<package>&lang=ja and any other language gets &lang=en.
            String url = LOGIN_URL + "?p_name=" + getActivity().getPackageName();

            if (locale.getLanguage().equals("ja")) {
                url += "&lang=" + locale.getLanguage();
            } else {
                url += "&lang=en";
            }

            CloudBackup.setState(getActivity(), CloudBackup.STATE_BROWSER);

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no app can view the URL this throws ActivityNotFoundException, which the catch
            // below turns into the cb_offline message, and the host activity is then not finished.
            startActivity(intent);

            if (getActivity() instanceof CloudBackupActivity) {
                getActivity().finish();
            }
        } catch (Exception ex) {
            SyronorDialogFragment.showDialog(CloudBackupActivity.DIALOG_ERROR,
                    getString(R.string.cb_offline), getActivity());
        }
    }

    public static LoginFragment dialog(boolean canSkip) {
        final LoginFragment fragment = new LoginFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("CAN_SKIP", canSkip);
        fragment.setArguments(bundle);
        // Cancelable, so Back or an outside tap reaches onCancel below, which closes a hosting
        // CloudBackupActivity without saving the skip preference.
        fragment.setCancelable(true);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getActivity() instanceof CloudBackupActivity) {
            ((CloudBackupActivity) getActivity()).close();
        }
        super.onCancel(dialog);
    }
}
