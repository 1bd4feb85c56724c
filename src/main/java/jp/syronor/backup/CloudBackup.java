/*
 * Backs up game save data to a server and restores it. Each public start method stores the
 * caller's callback interface in a static field, writes the START state, and launches
 * CloudBackupActivity with a MODE extra. The protected upload, download and check methods take an
 * Activity and report errors to it: as a dialog when it is a CloudBackupActivity, otherwise as a
 * Toast. An upload streams the raw save bytes with identifying values and an MD5 in the query
 * string, and it counts as done only when the server echoes that MD5. A download first asks the
 * server whether device-change data exists and then streams it to the interface. Login ID, login
 * time, validity period, save data version, skip flag and flow state all live in one private
 * preferences file, so every method reads the same values whatever Context it is given.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Static entry point for cloud save backup. It starts CloudBackupActivity in a given MODE, talks
 * to the upload and download endpoints, and keeps login and flow state in the "SyronorCloudBackup"
 * preferences so the activity and the caller see the same values.
 */
public class CloudBackup {
    /**
     * These five values are the flow states written under the KCB_STATE preference key; every
     * start method writes START before launching the activity, and getState falls back to CLOSE
     * when nothing has been stored yet.
     */
    protected static final String STATE_START="START";
    protected static final String STATE_BROWSER="BROWSER";
    protected static final String STATE_LOCK="LOCK";
    protected static final String STATE_VIEW="VIEW";
    protected static final String STATE_CLOSE="CLOSE";

    protected static boolean confirmRewrite=false;
    /**
     * Shared by all static methods and overwritten by each start method that takes an interface,
     * so upload and download callbacks report to whichever interface was passed most recently;
     * startShowAlert leaves it unchanged.
     */
    protected static CloudBackupInterface cbInterface;

    /**
     * Lowercase digits, so md5 produces lowercase hex; upload still lowercases both sides before
     * comparing with the server's echo.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();



    /**
     * One preferences file name is used by every getter and setter below and by returnTo, which is
     * what lets the activity and the caller share login and state values.
     */
    private static final String PREFERENCE_NAME = "SyronorCloudBackup";

    private static final String TAG = "SyronorCloudBackup";
    private static final String SAVE_DOWNLOAD_PATH="https://www.cloud-save.example/cloud_backup/save_download.php";
    private static final String SAVE_UPLOAD_PATH="https://www.cloud-save.example/cloud_backup/save_upload.php";
    private static final String SAVE_DEBUG_DOWNLOAD_PATH="https://www.cloud-save.example/cloud_backup_test/save_download.php";
    private static final String SAVE_DEBUG_UPLOAD_PATH="https://www.cloud-save.example/cloud_backup_test/save_upload.php";

    //===============================
    //CloudBackupModal起動用
    //===============================
    public static final void init(final Activity activity, final CloudBackupInterface cbInterface, final String saveDataVer){
        // The save data version is stored before any check, so later requests read the new value
        // from preferences. The login screen opens only when isLogin is false and the skip flag is
        // not set, and only this path adds CAN_SKIP. isLogin also refreshes the stored login time
        // when it returns true.
        CloudBackup.cbInterface = cbInterface;

        setSaveDataVersion(activity, saveDataVer);

        if(!isLogin(activity) && !getSkipLogin(activity)){
            Intent intent = new Intent(activity, CloudBackupActivity.class);
            intent.putExtra("MODE", "LOGIN");
            intent.putExtra("CAN_SKIP", true);
            setState(activity, STATE_START);
            activity.startActivity(intent);
        }
    }

    //===============================
    //CloudBackupModal起動用
    //===============================
    public static final void startLogin(final Activity activity, final CloudBackupInterface cbInterface){
        // Opens LOGIN mode unconditionally and without the CAN_SKIP extra, even when a valid login
        // already exists.
        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "LOGIN");
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    //===============================
    //CloudBackupModal起動用
    //===============================
    public static final void startShowLoginStatus(final Activity activity, final CloudBackupInterface cbInterface){
        CloudBackup.cbInterface = cbInterface;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "SHOW");
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    //===============================
    //CloudBackupModal起動用
    //===============================
    public static final void startShowAlert(final Activity activity, final String title, final String body){
        // The alert text travels in the ALERT_TITLE and ALERT_BODY extras, and this launcher does
        // not touch cbInterface, so callbacks can call it without replacing the caller's
        // interface.
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "ALERT");
        intent.putExtra("ALERT_TITLE", title);
        intent.putExtra("ALERT_BODY", body);
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }


    public static final void logout(final Context context){
        // Clearing the ID is what logs out, because isLogin returns false for an empty ID before
        // it looks at any time; the login time is then reset to now.
        setSyronorID(context, "");
        setLoginTime(context, System.currentTimeMillis());
    }

    //はじめのアップロード用エントリーポイント
    public static final void startUploadNormalSave(final byte[] normalSave, final Activity activity, CloudBackupInterface cbInterface){
        // This overload puts the save bytes themselves into the SAVEDATA extra; no login check
        // happens here because upload checks login when it runs.
        Log.d(TAG,"startUploadNormalSave");
        CloudBackup.cbInterface = cbInterface;
        //ログインの有無は要らない

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_NORMAL");
        intent.putExtra("SAVEDATA", normalSave);
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    //はじめのアップロード用エントリーポイント
    public static final void startUploadDeviceChangeSave(final byte[] normalSave, final Activity activity, CloudBackupInterface cbInterface){
        // Same as the byte-array normal launcher but with MODE UPLOAD_CHANGE, the device-change
        // path.
        Log.d(TAG,"startUploadDeviceChangeSave");
        CloudBackup.cbInterface = cbInterface;
        //ログインの有無は要らない

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_CHANGE");
        intent.putExtra("SAVEDATA", normalSave);
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }


    //はじめのアップロード用エントリーポイント
    public static final void startUploadNormalSave(final File normalSaveFile, final Activity activity, CloudBackupInterface cbInterface){
        // The File overloads pass only the absolute path in SAVEDATA_PATH, so the save bytes are
        // not carried inside the Intent.
        CloudBackup.cbInterface = cbInterface;
        //ログインの有無は要らない

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_NORMAL");
        intent.putExtra("SAVEDATA_PATH", normalSaveFile.getAbsolutePath());
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    //はじめのアップロード用エントリーポイント
    public static final void startUploadDeviceChangeSave(final File deviceChangeSaveFile, final Activity activity, CloudBackupInterface cbInterface){
        CloudBackup.cbInterface = cbInterface;
        //ログインの有無は要らない

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_CHANGE");
        intent.putExtra("SAVEDATA_PATH", deviceChangeSaveFile.getAbsolutePath());
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    protected static final void uploadDeviceChangeSave(final byte[] normalSave, final Activity activity, boolean force){
        // force chooses the save_type sent to the server: "change_rewrite" when true, "change"
        // otherwise. Upload's success handling treats both as device-change uploads, which log out
        // and ask the interface to clear data.
        if(force){
            //上書き実行系
            upload(normalSave, activity, "change_rewrite");
        }else{
            //正規確認系
            upload(normalSave, activity, "change");
        }
    }




    protected static final void upload(final byte[] normalSave, final Activity activity, final String type){
        // The login check runs first, and because isLogin refreshes the login time, each upload
        // attempt also extends the login window.
        if(!isLogin(activity)){
            showError(activity.getString(R.string.cb_not_login), activity);
            return;
        }
        if(normalSave == null){
            showError(activity.getString(R.string.cb_server), activity);
            return;
        }
        // The query string is built by hand with each value URL-encoded as UTF-8. If an exception
        // is thrown, it is only printed, and the request goes out with the parameters appended so
        // far.
        String params = "?";
        // The MD5 of the save bytes is sent in the URL and is the value the server must echo back
        // for the upload to count as complete.
        final String md5Str = md5(normalSave);

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            params+="p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
            params+="&app_ver=" + URLEncoder.encode(pInfo.versionName, "UTF-8");
            params+="&os_ver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            params+="&kemcoid=" + URLEncoder.encode(getSyronorID(activity), "UTF-8");
            params+="&save_type=" + URLEncoder.encode(type, "UTF-8");
            params+="&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            params+="&savedata_ver=" + URLEncoder.encode(getSaveDataVersion(activity), "UTF-8");
            params+="&md5=" + URLEncoder.encode(md5Str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //セーブデータはバイトストリーム＋URLには最低限の情報を入れて送信
        HttpUtil.queryAsyncStream(SAVE_UPLOAD_PATH+params, normalSave, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {

                if(result.body != null) {
                    Log.d(TAG, "UploadResult = " + result.body);
                }
                if(md5Str != null) {
                    Log.d(TAG, "MD5 = " + md5Str);
                }

                // Completion needs three things: a successful HTTP result, a body other than
                // "9999", and a body equal to the local MD5 ignoring case. For example, a local
                // "ab12" matches a server "AB12" after lowercasing, and any mismatch shows the
                // server error message.
                if(md5Str != null) {
                    if(result.result){
                        if("9999".equals(result.body)){
                            showError(activity.getString(R.string.cb_server), activity);
                        }else if(!md5Str.toLowerCase().equals(result.body.toLowerCase())){
                            showError(activity.getString(R.string.cb_server), activity);
                        }else{
                            //アップロード完了


                            if("change".equals(type) || "change_rewrite".equals(type)) {
                                Log.d(TAG,"機種変更アップロードは無事に成功しました！");
                                //機種変アップロード完了の場合は残ったデータの削除など
                                logout(activity);
                                if(activity instanceof CloudBackupActivity)((CloudBackupActivity)activity).close();
                                if(cbInterface != null )cbInterface.requestClearAllData();
                            }else if("normal".equals(type)) {
                                //通常アップロードの場合はとりあえず閉じる
                                Log.d(TAG,"通常アップロードは無事に成功しました！");
                                if(activity instanceof CloudBackupActivity)((CloudBackupActivity)activity).close();
                            }
                        }
                    }else{
                        showError(activity.getString(R.string.cb_server), activity);
                    }
                }
            }
        }, activity);
    }



    //はじめのダウンロード用エントリーポイント
    public static final void startDownload(final Activity activity, CloudBackupInterface cbInterface, ServerResponseDeviceChange res){
        // res must be non-null; the device name is added only when parse found all five fields.
        CloudBackup.cbInterface = cbInterface;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "DOWNLOAD");
        if(res.result){
            intent.putExtra("DEVICE_NAME",res.deviceName);
        }
        setState(activity, STATE_START);
        activity.startActivity(intent);
        Log.d(TAG,"Start Download");
    }

    protected static final void download(final Activity activity){
        // A download takes two requests: a confirm call through checkDeviceChangeSave, then the
        // stream request below only when that call reports device-change data. The res from the
        // confirm call supplies the savedataVersion handed to the interface.
        checkDeviceChangeSave(activity, new CheckServerSaveCallback() {
            @Override
            void callback(boolean deviceChange, int normal, ServerResponseDeviceChange res) {
                if(!deviceChange){
                    showError(activity.getString(R.string.cb_server), activity);
                }else {
                    String params = "?";

                    //機種変データをいただく
                    try {
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        params += "p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
                        params += "&app_ver=" + URLEncoder.encode(pInfo.versionName, "UTF-8");
                        params += "&os_ver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
                        params += "&kemcoid=" + URLEncoder.encode(getSyronorID(activity), "UTF-8");
                        params += "&load_type=" + URLEncoder.encode("download", "UTF-8");
                        params += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                        params += "&savedata_ver=" + URLEncoder.encode(getSaveDataVersion(activity), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    //ダウンロード
                    HttpUtil.queryAsyncStream(SAVE_DOWNLOAD_PATH + params, null, new HttpUtil.HttpCallback() {
                        @Override
                        public void callback(HttpUtil.HttpResult result) {
                            Log.d(TAG, "Result = " + result.body);

                            if (result.result) {
                                if (result.isByteArrayResult) {

                                    // The text body is checked for "9999" and "0" before the bytes
                                    // are used; "0" shows the no-device-change-data message
                                    // instead of the generic server error.
                                    if ("9999".equals(result.body)) {
                                        showError(activity.getString(R.string.cb_server), activity);
                                    } else if ("0".equals(result.body)) {
                                        showError(activity.getString(R.string.cb_no_device_change_data), activity);
                                    } else {
                                        //機種変ダウンロードしましたのでファイル書き込み完了を待ちます
                                        Log.d(TAG,"機種変ダウンロードをしました、ファイルの書き込み完了をお待ちします。");
                                        // The activity is closed before the interface gets the
                                        // data. The bytes go to requestDownload, and a copy in a
                                        // ByteBuffer of the same length goes to
                                        // requestDownloadForUnity. Both receive the version
                                        // reported by the confirm call, not the locally stored
                                        // one.
                                        if(activity instanceof CloudBackupActivity){
                                            ((CloudBackupActivity)activity).close();
                                        }

                                        cbInterface.requestDownload(result.byteArrayBody, res.savedataVersion);
                                        ByteBuffer buff = ByteBuffer.allocate(result.byteArrayBody.length);
                                        buff.put(result.byteArrayBody);
                                        cbInterface.requestDownloadForUnity(buff, res.savedataVersion);
                                    }
                                }
                            } else {
                                showError(activity.getString(R.string.cb_server), activity);
                            }
                        }
                    }, activity);

                }
            }
        });
    }

    /**
     * Login is valid when an ID is stored and the current time is not past the login time plus the
     * validity period. Each successful check writes the current time, so the window slides. With
     * the default period of 1,209,600,000 ms (14 days), a check 13 days after the last one returns
     * true and restarts the 14 days. A check 15 days after returns false and leaves the stored
     * time unchanged.
     */
    public static final boolean isLogin(final Context context){
        if(getSyronorID(context).equals("")){
            return false;
        }

        if(System.currentTimeMillis() > getLoginTime(context) + getAvailablePeriodInMills(context)){
            return false;
        }
        setLoginTime(context,System.currentTimeMillis());
        return true;
    }


    //=======================================
    //ダウンロードの場合は書き込み完了、教えて下さい
    //=======================================
    public static void commitDownloadCompletion(final Activity activity){
        // Sends a GET to the download endpoint with the environment parameters plus
        // load_type=commit. The completion alert is shown whatever the server answers, including
        // when the connection fails.
        HashMap<String,String> parameters = getEnvironmentParameters(activity);
        parameters.put("load_type", "commit");
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(final HttpUtil.HttpResult result) {
                if(result.body != null) Log.d(TAG, "セーブデータダウンロード書き込みOK="+result.body);
                startShowAlert(activity, activity.getString(R.string.cb_complete_download_title), activity.getString(R.string.cb_complete_download_body));
            }
        }, SAVE_DOWNLOAD_PATH, null, parameters);
    }

    //=======================================
    //アップロード完了のアラートを表示
    //=======================================
    public static void commitUploadCompletion(final Activity activity){
        // No network call is made; this only opens ALERT mode with the upload completion texts.
        startShowAlert(activity, activity.getString(R.string.cb_complete_upload_title), activity.getString(R.string.cb_complete_upload_body));
    }


    //=========================================
    //機種変データの有無をサーバに確認
    //=========================================
    protected static void checkDeviceChangeSave(final Activity activity, final CheckServerSaveCallback callback){
        HashMap<String,String> parameters = getEnvironmentParameters(activity);
        parameters.put("load_type", "confirm");
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(final HttpUtil.HttpResult result) {
                // res is parsed before the branches, so every outcome hands the callback the same
                // object; when parsing fails, res.result is false and its fields are empty
                // strings.
                ServerResponseDeviceChange res = ServerResponseDeviceChange.parse(result.body);

                // deviceChange is true only when the request succeeded and the body is neither "0"
                // nor "9999"; normal is 1 in every branch here.
                if("0".equals(result.body)){
                    //機種変データなし
                    callback.callback(false,1, res);
                }else if("9999".equals(result.body)){
                    //エラー
                    callback.callback(false,1, res);
                }else if(!result.result){
                    //接続エラー
                    callback.callback(false,1, res);
                }else{
                    callback.callback(true,1, res);
                }

                if(result.body != null) Log.d(TAG, "機種変データチェックの結果="+result.body);
            }
        }, SAVE_DOWNLOAD_PATH, null, parameters);
    }

    //=========================================
    //通常セーブの有無をサーバに確認
    //=========================================
    protected static void checkNormalSave(final Activity activity, final CheckServerSaveCallback callback){
        // This confirm query goes to the upload endpoint with save_type=confirm. deviceChange is
        // always false, and normal carries the outcome: 0 for body "0"; -1 for "9999", a
        // connection failure or non-numeric text; otherwise the parsed number, so body "3" gives
        // 3. "9999" is tested before the numeric branch, so it yields -1 rather than 9999.
        HashMap<String,String> parameters = getEnvironmentParameters(activity);
        parameters.put("save_type", "confirm");
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(final HttpUtil.HttpResult result) {
                ServerResponseDeviceChange res = ServerResponseDeviceChange.parse(result.body);

                if("0".equals(result.body)){
                    //通常セーブなし
                    callback.callback(false,0, res);
                }else if("9999".equals(result.body)){
                    //エラー
                    callback.callback(false,-1, res);
                }else if(!result.result){
                    //接続エラー
                    callback.callback(false,-1, res);
                }else if(checkDigit(result.body)){
                    //有効
                    callback.callback(false,Integer.parseInt(result.body), res);
                }else{
                    //意味分からないエラー
                    callback.callback(false,-1, res);
                }

                if(result.body != null) Log.d(TAG, "通常セーブデータチェックの結果="+result.body);
            }
        }, SAVE_UPLOAD_PATH, null, parameters);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, and for
     * values outside the int range such as "3000000000", so all of these return false; a leading
     * minus such as "-2" passes.
     */
    private static boolean checkDigit(String str){
        try{
            Integer.parseInt(str);
            return true;
        }catch(NumberFormatException nfex){
            return false;
        }
    }

    /**
     * The two values mean different things per caller: checkDeviceChangeSave sets deviceChange and
     * always passes 1, while checkNormalSave always passes false and puts the count or status in
     * normal.
     */
    protected abstract static class  CheckServerSaveCallback{
        abstract void callback(boolean deviceChange,int normal, ServerResponseDeviceChange serverResponse);
    }

    /**
     * Holds the comma-separated reply of a confirm request; result becomes true only when parsing
     * succeeds, and the other fields stay empty strings otherwise.
     */
    protected static class ServerResponseDeviceChange implements Serializable{
        boolean result = false;
        String serverMd5= "";
        String deviceName= "";
        String saveDate= "";
        String appVersion= "";
        String savedataVersion= "";

        protected static ServerResponseDeviceChange parse(String returnString){
            ServerResponseDeviceChange res = new ServerResponseDeviceChange();

            try {
                // At least five comma-separated fields are required, and any extra ones are
                // ignored. For example, "ab12,ModelX,d,1.0,2" gives serverMd5 "ab12", deviceName
                // "ModelX", saveDate "d", appVersion "1.0" and savedataVersion "2". A null input
                // throws inside the try and is caught, and a one-field reply such as "0" fails the
                // length test; either way result stays false.
                String[] str =returnString.split(",");
                if(str.length >= 5){
                    res.serverMd5=str[0];
                    res.deviceName = str[1];
                    res.saveDate = str[2];
                    res.appVersion = str[3];
                    res.savedataVersion = str[4];
                    res.result = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return res;
        }
    }


    /**
     * These are the same identifying values that upload and download put in the URL. Here they are
     * sent as query parameters of the GET confirm and commit calls.
     */
    protected static HashMap<String,String> getEnvironmentParameters(final Activity activity){
        PackageInfo pInfo = null;
        PackageManager manager = activity.getPackageManager();
        try {
            pInfo = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A new map is built on each call, so callers can add load_type or save_type without
        // affecting any other request.
        HashMap<String,String> parameters = new HashMap<>();
        parameters.put("p_name",activity.getPackageName());
        parameters.put("app_ver",pInfo.versionName);
        parameters.put("os_ver",Build.VERSION.RELEASE);
        parameters.put("kemcoid",getSyronorID(activity));
        parameters.put("device_name",Build.MODEL);
        parameters.put("savedata_ver", getSaveDataVersion(activity));

        return parameters;
    }

    protected static void showError(final String message, final Activity activity){
        // Inside CloudBackupActivity the error appears as a DIALOG_ERROR dialog. Any other
        // activity gets a long Toast posted through runOnUiThread, so the Toast is created on the
        // UI thread whichever thread calls this.
        if(activity instanceof CloudBackupActivity) {
            SyronorDialogFragment.showDialog(CloudBackupActivity.DIALOG_ERROR, message, (FragmentActivity) activity);
        }else{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected static void returnTo(Activity activity){
        // The target class is read from RETURN_CLASS_NAME in the same preferences file. CLEAR_TOP
        // closes the activities above an existing instance of that class in its task, and NEW_TASK
        // is set alongside it.
        String className = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).getString("RETURN_CLASS_NAME", "");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private static String md5(final byte[] input) {
        // On NoSuchAlgorithmException the result is an empty string, not null.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(input);
            return bin2Hex(result);
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            return "";
        }
    }

    protected static String bin2Hex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first. The 0xFF mask turns the signed byte
        // into 0 to 255: byte 0xAB is -85, so v becomes 171, then 171 >>> 4 = 10 gives 'a' and 171
        // & 0x0F = 11 gives 'b'. Without the mask, shifting the negative int would index far
        // outside hexArray.
        char[] hexChars = new char[bytes.length * 2];
        int v;

        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }

        return new String(hexChars);
    }

    protected static byte[] hex2Bin(String str){
        // Reverses bin2Hex: each pair of hex digits is parsed base 16 and narrowed to a byte, so
        // "0aff" gives {10, -1}. An odd-length string drops its last character because length / 2
        // rounds down.
        byte[] bytes = new byte[str.length()/2];
        for (int i = 0; i < bytes.length; i++){
            int index = i * 2;
            bytes[i] = (byte)Integer.parseInt(str.substring(index,index+2), 16);
        }
        return bytes;
    }


    ///===============================
    ///   保存系
    ///===============================
    protected static String getState(final Context context){
        // Returns CLOSE when no state has been stored.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        Log.d(TAG,"現在のStateは" + pref.getString("KCB_STATE", STATE_CLOSE) + "です");
        return pref.getString("KCB_STATE", STATE_CLOSE);
    }
    protected static void setState(final Context context, final String state){
        // commit writes synchronously, so the new state is stored before the caller goes on to
        // start the activity.
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putString("KCB_STATE", state);
        settings.commit();
        Log.d(TAG,"Stateを" + state + "に変更します");
    }

    protected static String getSyronorID(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // An empty string means logged out; isLogin and logout both rely on this.
        return pref.getString("KCB_SYRONOR_ID", "");
    }
    protected static void setSyronorID(final Context context, final String syronorID){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putString("KCB_SYRONOR_ID", syronorID);
        settings.commit();
    }

    public static long getAvailablePeriodInMills(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // The default validity is 14 days in milliseconds: 14*24*60*60*1000 = 1,209,600,000, which
        // fits in an int before it is widened to long.
        return pref.getLong("KCB_AVAILABLE_PERIOD", 14*24*60*60*1000);
    }
    public static void setAvailablePeriodInMills(final Context context, long period){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putLong("KCB_AVAILABLE_PERIOD", period);
        settings.commit();
    }

    protected static long getLoginTime(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // isLogin reads this as a millisecond timestamp; the default when nothing is stored is
        // 14*24*60*60 = 1,209,600.
        return pref.getLong("KCB_LOGIN_TIME", 14*24*60*60);
    }
    protected static void setLoginTime(final Context context, final long time){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putLong("KCB_LOGIN_TIME", time);
        settings.commit();
    }

    public static String getSaveDataVersion(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Defaults to "1" until init or setSaveDataVersion stores a value; upload, download and
        // the environment parameters all send this value.
        return pref.getString("KCB_SAVE_VERSION", "1");
    }
    public static void setSaveDataVersion(final Context context, String version){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putString("KCB_SAVE_VERSION", version);
        settings.commit();
    }

    protected static boolean getSkipLogin(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // init reads this: when true, init does not open the login screen even without a valid
        // login.
        return pref.getBoolean("KCB_SKIP_LOGIN", false);
    }
    protected static void setSkipLogin(final Context context, final boolean isSkipLogin){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putBoolean("KCB_SKIP_LOGIN", isSkipLogin);
        settings.commit();
    }

    protected static boolean getisDebug(final Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return pref.getBoolean("KCB_IS_DEBUG", false);
    }
    protected static void setisDebug(final Context context, final boolean isDebug){
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
        settings.putBoolean("KCB_IS_DEBUG", isDebug);
        settings.commit();
    }
}
