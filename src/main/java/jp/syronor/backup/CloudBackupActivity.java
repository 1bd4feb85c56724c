/*
 * Runs the cloud backup screen, driven by a state kept through CloudBackup (START, VIEW, BROWSER,
 * LOCK, CLOSE) and by the MODE extra of the current intent. Each onResume either closes the
 * activity or passes the intent to handleIntentExtra, which shows login, upload, download or
 * message dialogs and then moves the state to VIEW. It also takes the browser's return after login
 * and runs the server save checks. Dialog buttons come back as their integer codes through
 * onPositiveButton and onNegativeButton. A non-cancelable progress dialog stays up from creation
 * until close() or destruction.
 */
package jp.syronor.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Dialog results come back through SyronorDialogListener, keyed by the DIALOG_* codes declared
 * below.
 */
public class CloudBackupActivity extends AppCompatActivity implements SyronorDialogFragment.SyronorDialogListener {
	
	/** シングルボタンのエラーダイアログ */
	public static int DIALOG_ERROR = 0;
	
	/** シングルボタンのエラーダイアログ（終了しないタイプ） */
	public static int DIALOG_ERROR_WITHOUT_END = 1;
	
	/**
	 * アップロード確認ダイアログ
	 */
	public static int DIALOG_CONFIRM_UPLOAD = 10;

	/**
	 * アップロード上書き確認ダイアログ
	 */
	public static int DIALOG_CONFIRM_UPLOAD_REWRITE = 11;
	
	/**
	 * ダウンロード確認ダイアログ
	 */
	public static int DIALOG_CONFIRM_DOWNLOAD = 12;

	/**
	 * ログアウト確認ダイアログ
	 */
	public static int DIALOG_LOGOUT = 13;

	/**
	 * ログインDeviceChange確認ダイアログ
	 */
	public static int DIALOG_LOGIN_DEVICE_CHECK = 14;


	/**
	 * ログインNormal確認ダイアログ
	 */
	public static int DIALOG_LOGIN_NORMAL_SAVE = 15;

	private static final String TAG = "CloudBackupActivity";
	
	/** クラウドバックアップ通信中を表すProgress画面 */
	private  ProgressDialog pd = null;

	/**
	 * ActivityとProgress画面を閉じ、状態をCLOSEにする
	 */
	public void close(){
		// close() can run more than once, for example from onCreate and again from onResume.
		// Clearing pd means a later call skips the dismiss.
		if(pd!=null){
			pd.dismiss();
			pd=null;
		}
		// The CLOSE state is persisted, so a later onResume of this activity calls close() again
		// instead of handling the intent.
		CloudBackup.setState(this, CloudBackup.STATE_CLOSE);
		if(CloudBackup.cbInterface!=null){
			CloudBackup.cbInterface.onFinish();
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the layout inflated next.
		setTheme(R.style.CloudBackupAppCompatTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cb_main_activity);
		Toolbar toolbar = findViewById(R.id.kcb_tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pd = new ProgressDialog(this);
		pd.setMessage(this.getText(R.string.cb_connecting));
		pd.setCancelable(false);
		pd.show();

		// If a dialog is already on show (state VIEW) when the activity is created, the flow is
		// not restarted and the activity ends at once.
		if(CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)){
			// 既に表示状態になっている場合は閉じる
			close();
		}
		
	}
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		if(pd!=null){
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * インテントのMODEデータに従って、処理を実施する
	 * 
	 * @param intent
	 */
	private void handleIntentExtra(Intent intent) {
		// LOCK is set while the server checks after the browser login are running, so a resume
		// during them does nothing.
		if(this.isFinishing()) return;
		if(CloudBackup.getState(this).equals(CloudBackup.STATE_LOCK)) return;
		String mode = intent.getStringExtra("MODE");
		// 未接続チェック
		if (!HttpUtil.reachable(this)) {
			Log.d(TAG,"ネットワークに接続されていません");
			// Without a network, a normal upload ends silently. Every other mode shows the offline
			// message with code DIALOG_ERROR, which onNegativeButton answers with close().
			if("UPLOAD_NORMAL".equals(mode)){
				close();
				return;
			}
			SyronorDialogFragment.showDialog(DIALOG_ERROR, this.getString(R.string.cb_offline), this);
			return;
		}

		String deviceName = intent.getStringExtra("DEVICE_NAME");
		// A missing DEVICE_NAME becomes empty, so the download title is then just the string
		// resource.
		deviceName = deviceName != null ? deviceName : "";

		if (mode != null) {
			Log.d(TAG, "Mode="+ mode);
		}
		// Once a dialog is showing, a mode-bearing intent is ignored, so resuming behind the
		// dialog does not open it twice.
		if(mode!=null && CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)){
			return;
		}
		if (mode!=null && CloudBackup.getState(this).equals(CloudBackup.STATE_START)) {
			if("LOGIN".equals(mode)){
				boolean canSkip = intent.getBooleanExtra("CAN_SKIP", false);
				if(!CloudBackup.isLogin(this)){
					// ログイン必要
					LoginFragment dialog = LoginFragment.dialog(canSkip);
					FragmentTransaction pft = this.getSupportFragmentManager()
							.beginTransaction();
					pft.add(dialog, null);
					// commitAllowingStateLoss lets the fragment be added even after the activity's
					// state has been saved, where commit() would throw.
					pft.commitAllowingStateLoss();
				}else{
					// 既にログイン済みの場合
					AnshinFragment.showDialog(this);
				}
			}else if("UPLOAD_NORMAL".equals(mode)){
				// Inline SAVEDATA bytes win over SAVEDATA_PATH. If neither extra is present, null
				// is passed to the upload.
				byte datas[] = null;
				if(intent.hasExtra("SAVEDATA")){
					datas = intent.getByteArrayExtra("SAVEDATA");
				}else if(intent.hasExtra("SAVEDATA_PATH")){
					datas = loadFile(intent.getStringExtra("SAVEDATA_PATH"));
				}
				CloudBackup.upload(datas, this, "normal");
			}else if("UPLOAD_CHANGE".equals(mode)){
				byte datas[] = null;
				if(intent.hasExtra("SAVEDATA")){
					datas = intent.getByteArrayExtra("SAVEDATA");
				}else if(intent.hasExtra("SAVEDATA_PATH")){
					datas = loadFile(intent.getStringExtra("SAVEDATA_PATH"));
				}
				// confirmRewrite is set by the upload confirmation buttons in onPositiveButton and
				// reset here, so it affects exactly one device-change upload.
				CloudBackup.uploadDeviceChangeSave(datas, this, CloudBackup.confirmRewrite);
				CloudBackup.confirmRewrite = false;
			}else if("DOWNLOAD".equals(mode)){
				// The positive button starts CloudBackup.download and the negative one closes; see
				// the DIALOG_CONFIRM_DOWNLOAD branches below.
				SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
						DIALOG_CONFIRM_DOWNLOAD,
						deviceName+this.getString(R.string.cb_download_confirm_title),
						this.getString(R.string.cb_download_confirm_body),
						true,
						this,
						this.getString(R.string.cb_download),
						this.getString(R.string.cb_cancel),
						true),
						this);
			}else if("SHOW".equals(mode)){
				if(CloudBackup.isLogin(this)){
					SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
							DIALOG_ERROR,
							this.getString(R.string.cb_show_login_title),
							this.getString(R.string.cb_show_login),
							false,
							this),
							this);
				}else{
					SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
							DIALOG_ERROR,
							this.getString(R.string.cb_show_not_login_title),
							this.getString(R.string.cb_show_not_login),
							false,
							this),
							this);
				}
			}else if("ALERT".equals(mode)){
				String title = intent.getStringExtra("ALERT_TITLE");
				String body = intent.getStringExtra("ALERT_BODY");
				SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
						DIALOG_ERROR,
						title,
						body,
						false,
						this),
						this);
			}
			// Any mode handled in START, including an unrecognised one, moves the state to VIEW.
			CloudBackup.setState(this, CloudBackup.STATE_VIEW);
		}else if(CloudBackup.getState(this).equals(CloudBackup.STATE_BROWSER) && Intent.ACTION_VIEW.equals(intent.getAction())){
			// ブラウザから戻ってきた場合、SyronorIDを取り出して保存する
			String[] array = intent.getData().getHost().split("=");
			Log.d(TAG, "SYRONOR IDが取得できました");
			// The ID is the second piece of the URI host split on "=". A host "id=ab12" gives
			// ["id","ab12"], and "ab12" is stored.
			CloudBackup.setSyronorID(this.getApplicationContext(), array[1]);
			CloudBackup.setLoginTime(this, System.currentTimeMillis());
			Log.d("SyronorID", array[1]);
			// Stateをlockに移行
			CloudBackup.setState(this, CloudBackup.STATE_LOCK);
			Log.d(TAG, "Stateをlockにしておきます");
			// 新方式をチェックする
			CloudBackup.checkDeviceChangeSave(this, new CloudBackup.CheckServerSaveCallback() {

				// A device-change save on the server is downloaded at once. Otherwise the normal
				// save count is checked next.
				@Override
				public void callback(boolean deviceChange, int normal, CloudBackup.ServerResponseDeviceChange serverResponse) {
					// 新セーブがある場合はダウンロードを開始する
					if(deviceChange){
						CloudBackup.startDownload(CloudBackupActivity.this, CloudBackup.cbInterface, serverResponse);
					} else {
						// 通常セーブがあるかチェックする
						CloudBackup.checkNormalSave(CloudBackupActivity.this, new CloudBackup.CheckServerSaveCallback() {
							@Override
							public void callback(boolean deviceChange, int normal, CloudBackup.ServerResponseDeviceChange serverResponse) {
								// If one or more normal saves exist, the user is asked. The
								// positive button only closes; the negative one logs out, then
								// closes. With no normal save, the flow ends.
								if(normal>0 && !isFinishing()){
									SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(
											DIALOG_LOGIN_NORMAL_SAVE,
											CloudBackupActivity.this.getString(R.string.cb_login_normal_save_title),
											CloudBackupActivity.this.getString(R.string.cb_login_normal_save_body),
											true,
											CloudBackupActivity.this,
											CloudBackupActivity.this.getString(R.string.cb_login_normal_save_yes),
											CloudBackupActivity.this.getString(R.string.cb_login_normal_save_no),
											false),
											CloudBackupActivity.this);
								}else{
									close();
								}
							}
						});
					}
				}
			});

			
			
		}else if(!CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)){
			// 不正な場合は終了する
			close();
			// Reached when no branch applies, for example a START intent without MODE, or a
			// non-browser intent in BROWSER state.
			Log.d(TAG, "Handle Intent(No Action)");
		}
	}
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks. It returns null when the file is
	 * missing or a read fails, and that null goes to the upload call unchanged.
	 */
	private byte [] loadFile(String path){
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			FileInputStream fi = new FileInputStream(new File(path));
			byte buffer[] = new byte[1024];
			for(int len = 0; (len=fi.read(buffer))!=-1; ){
				bo.write(buffer,0,len);
			}
			fi.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bo.toByteArray();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the onResume that follows handle the new extras
		// through getIntent().
		this.setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "CloudBackup onResume");
		super.onResume();
		// A flow already ended elsewhere is closed instead of being handled again.
		if(CloudBackup.getState(this).equals(CloudBackup.STATE_CLOSE)){
			close();
		}else{
			handleIntentExtra(getIntent());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The toolbar's Up arrow ends the flow the same way as a dialog's close.
		case android.R.id.home:
			close();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public void onPositiveButton(int code) {
		// For both upload confirmations, close() runs first, and so onFinish is called before the
		// host app is asked for a device-change upload. The rewrite flag differs: false for a
		// plain upload, true for an overwrite.
		if(code == DIALOG_CONFIRM_UPLOAD){
			close();
			CloudBackup.confirmRewrite = false;
			CloudBackup.cbInterface.requestDeviceChangeUpload();
		}
		if(code == DIALOG_CONFIRM_UPLOAD_REWRITE){
			close();
			CloudBackup.confirmRewrite = true;
			CloudBackup.cbInterface.requestDeviceChangeUpload();
		}
		// The activity stays open while the download runs.
		if(code == DIALOG_CONFIRM_DOWNLOAD){
			CloudBackup.download(this);
		}
		// Logout happens before close(), so onFinish sees the logged-out state.
		if(code == DIALOG_LOGOUT){
			CloudBackup.logout(this);
			close();
		}
		if(code == DIALOG_LOGIN_NORMAL_SAVE){
			close();
		}
	}

	@Override
	public void onNegativeButton(int code) {
		if(code == DIALOG_ERROR){
			close();
		}
		if(code == DIALOG_LOGIN_NORMAL_SAVE){
			CloudBackup.logout(this);
			close();
		}
		if(code == DIALOG_CONFIRM_DOWNLOAD){
			close();
		}
	}

}
