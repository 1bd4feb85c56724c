/*
 * Builds a cloud-backup menu dialog once the server has been asked whether a device-change save
 * exists. showDialog runs that check through CloudBackup and, in its callback, creates the
 * fragment with the flag and server response in its arguments. onCreateDialog reads those
 * arguments and wires each button. The flag hides or shows the download button and picks the
 * upload label and confirm-dialog ID. The logout and account-check buttons act only when the host
 * is a CloudBackupActivity.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

/**
 * Dialog listing cloud-backup actions: download a device-change save, upload (or overwrite), log
 * out, and open the account check page. The host activity must implement
 * SyronorDialogFragment.SyronorDialogListener, because the upload and logout buttons cast it.
 */
public class AnshinFragment extends DialogFragment
{
	/**
	 * Base of the account check page; onCreateDialog appends the package name, language and ID as
	 * query parameters.
	 */
	private static final String CHECK_URL = "https://www.publisher.example/account/account_check.php";
	/**
	 * Handed on by showDialog in the arguments bundle, so it is restored when the fragment is
	 * recreated.
	 */
	CloudBackup.ServerResponseDeviceChange serverResponse;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// When false, the download button is hidden, and upload uses the plain upload label and
		// confirm ID instead of the overwrite ones.
		final boolean change = bundle.getBoolean("HAS_DEVICE_CHANGE_SAVE");
		serverResponse = (CloudBackup.ServerResponseDeviceChange) bundle.getSerializable("SERVER_RESPONSE");
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.cb_anshin, null);
		builder.setView(view);

		builder.setPositiveButton(R.string.cb_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Inside a CloudBackupActivity the whole activity is closed, not just this dialog.
				if (getActivity() instanceof CloudBackupActivity)
					((CloudBackupActivity) getActivity()).close();
				else
					dismiss();
			}
		});

		String title = getString(R.string.cb_anshin_devicechange);
		Button btn = view.findViewById(R.id.cb_anshin_download);
		btn.setText(title);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu is dismissed before the download starts, using the response that was
				// passed in the arguments.
				dismiss();
				CloudBackup.startDownload(getActivity(), CloudBackup.cbInterface, serverResponse);
			}
		});
		if (!change)
		{
			// GONE, unlike INVISIBLE, also frees the button's space in the layout.
			btn.setVisibility(View.GONE);
		}

		title = change ?
				getString(R.string.cb_anshin_overwrite) :
					getString(R.string.cb_anshin_upload);
		btn = view.findViewById(R.id.cb_anshin_upload);
		btn.setText(title);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: with change true the confirm dialog gets DIALOG_CONFIRM_UPLOAD_REWRITE,
				// so the listener can tell an overwrite from a first upload.
				SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
						change ?
							CloudBackupActivity.DIALOG_CONFIRM_UPLOAD_REWRITE :
								CloudBackupActivity.DIALOG_CONFIRM_UPLOAD,
								getString(R.string.cb_upload_confirm_title),
								getString(R.string.cb_upload_confirm_body),
								true,
								(SyronorDialogFragment.SyronorDialogListener) getActivity(),
								getString(R.string.cb_upload),
								getString(R.string.cb_cancel), true), getActivity());
			}
		});

		btn = view.findViewById(R.id.cb_anshin_logout);
		// The layout may lack this button, so it is wired only if found.
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
						if (getActivity() instanceof CloudBackupActivity)
						{
							SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(CloudBackupActivity.DIALOG_LOGOUT,
									getString(R.string.cb_anshin_logout),
									getString(R.string.cb_anshin_logout_confirm),
									true,
									(SyronorDialogFragment.SyronorDialogListener) getActivity()), getActivity());
						}
				}
			});
		}

		btn = view.findViewById(R.id.cb_anshin_check);
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getActivity() instanceof CloudBackupActivity)
					{
						try
						{
							Locale locale = Locale.getDefault();
							String checkurl = CHECK_URL;
							checkurl += "?p_name=" + getActivity().getPackageName();
							// Only a Japanese locale passes its own code; any other language
							// gives, for example, ?p_name=<package>&lang=en&kemcoid=<id>.
							if (locale.getLanguage().equals("ja"))
								checkurl += "&lang=" + locale.getLanguage();
							else
								checkurl += "&lang=en";
							checkurl += "&kemcoid=" + CloudBackup.getSyronorID(getActivity());

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkurl));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// NEW_TASK lets the viewing app start in its own task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						catch (Exception e)
						{
							// Any failure building or launching the intent, such as no app able to
							// open the URL, is reported with the offline message.
							SyronorDialogFragment.showDialog(CloudBackupActivity.DIALOG_ERROR,
									getString(R.string.cb_offline),
									getActivity());
						}
					}
				}
			});
		}

		return builder.create();
	}

	public static void showDialog(final CloudBackupActivity activity)
	{
		// The fragment is only created inside the callback, after the server check; the code
		// argument is not used here.
		CloudBackup.checkDeviceChangeSave(activity, new CloudBackup.CheckServerSaveCallback()
		{
			@Override
			void callback(boolean hasDeviceChangeSave, int code,
					CloudBackup.ServerResponseDeviceChange serverResponse)
			{
				AnshinFragment dialog = new AnshinFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("HAS_DEVICE_CHANGE_SAVE", hasDeviceChangeSave);
				bundle.putSerializable("SERVER_RESPONSE", serverResponse);
				dialog.setArguments(bundle);
				dialog.setCancelable(true);
				FragmentTransaction ft = activity.getSupportFragmentManager()
						.beginTransaction();
				ft.add(dialog, null);
				// Allowing state loss keeps the commit from throwing if the callback arrives after
				// the activity has saved its state.
				ft.commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling by back press or an outside touch closes the activity, just as the Cancel
		// button does.
		if (getActivity() instanceof CloudBackupActivity)
			((CloudBackupActivity) getActivity()).close();

		super.onCancel(dialog);
	}
}
