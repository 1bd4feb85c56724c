package jp.syronor.backup;

import java.nio.ByteBuffer;

/**セーブデータ処理用のインターフェース<br/>
 * 各メソッドの実行中のユーザー操作処理（ゲーム進行やセーブデータ操作）を必ず排他して処理を実装してください<br/>
 * 排他処理はロックをかけるタイミング・解除するタイミングを開発者で実装する必要あり<br/>
 *
 */
public interface CloudBackupInterface {
	/**
	 * ダウンロード要求。インターフェイス呼び出し中に、ユーザーが他のアクションを実行しないようにすること<br/>
	 * 既存のセーブデータは上書き可能な状態で処理し、ユーザーアクションと排他する<br/>
	 * また、ダウンロードしたデータの検査は各アプリの責任においてダウンロード処理を実装すること<br/>
	 */
	void requestDownload(byte[] datas, String logjson);

	/**
	 * ダウンロード要求。インターフェイス呼び出し中に、ユーザーが他のアクションを実行しないようにすること<br/>
	 * 既存のセーブデータは上書き可能な状態で処理し、ユーザーアクションと排他する<br/>
	 * また、ダウンロードしたデータの検査は各アプリの責任においてダウンロード処理を実装すること<br/>
	 * DirectByteBufferによりUnityへ引数を渡すインターフェイスで実行される<br/>
	 */
	void requestDownloadForUnity(ByteBuffer buffer, String logjson);

	/**
	 * デバイスチェンジ変更アップロード要求。インターフェイス呼び出し中に、ユーザーが他のアクションを実行しないようにすること<br/>
	 * 既存のセーブデータは上書き可能な状態で処理し、ユーザーアクションと排他する<br/>
	 */
	void requestDeviceChangeUpload();

	/**
	 * ローカルセーブデータの初期化を実装する。<br/>
	 * ユーザーの入力と排他すること
	 */
	void requestClearAllData();

	/**
	 * 完了時に実行する
	 */
	void onFinish();
}
