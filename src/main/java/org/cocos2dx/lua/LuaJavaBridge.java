/*
 * Static bridge between Lua and Android: Lua passes JSON strings whose "func" field picks an
 * action, run on the UI thread by AppActivity or by the voice helpers here. Results go back
 * through push, which builds a JSON object and runs the Lua handler stored by setPlatfromListener
 * on the GL thread. The voice helpers share the static recorder, player and recording-start
 * fields, and callVoiceChat runs them only after an "init_yaya" call has set _imInit. mContext is
 * read once at class load and never reassigned, so if it was null then, every method that checks
 * it does nothing.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import jp.veldatix.gssgx.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class LuaJavaBridge {
	private static String TAG = "dssg";
	/**
	 * Taken from AppActivity once during class initialization; nothing here assigns it again.
	 */
	private static AppActivity mContext = (AppActivity) AppActivity.getContext();
	private static boolean _yvInit = false;
	private static boolean _imInit = false;
	/**
	 * Non-null only while a recording runs; _recordPath and _recordStart describe the recording
	 * most recently started.
	 */
	private static MediaRecorder _recorder;
	private static String _recordPath;
	private static long _recordStart;
	private static MediaPlayer _player;

	/**
	 * JSON is parsed on the calling thread, so malformed input or a missing "func" is printed and
	 * dropped before anything reaches the UI thread; unknown func names are ignored.
	 */
	public static void callPlatformFunc(final String strJson) {
		if (mContext == null)
			return;
		try {
			final JSONObject obj = new JSONObject(strJson);
			final String func = obj.getString("func");
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						if (func.equals("login")) {
							AppActivity.loginSDK(mContext);

						} else if (func.equals("logout")) {
							AppActivity.logoutSDK(mContext);

						} else if (func.equals("geiqian")) {
							Log.d(TAG, "充值信息====" + obj.toString());
							AppActivity.payForVcoin(mContext, obj);
						} else if (func.equals("setUserInfo")) {
							Log.d(TAG, "角色信息====" + obj.toString());
							AppActivity.setUserInfo(mContext, obj);

						} else if (func.equals("showExit")) {
							AppActivity.showExit(mContext, true);

						} else if (func.equals("showToolBar")) {
							AppActivity.switchToolBar(mContext, true);

						} else if (func.equals("hideToolBar")) {
							AppActivity.switchToolBar(mContext, false);
						} else if (func.equals("switchAccount")) {
							AppActivity.switchAccount(mContext);
						} else if (func.equals("showFacebook")) {
							AppActivity.showFacebook(mContext, obj);
						} else if (func.equals("showTwitter")) {
							AppActivity.showTwitter(mContext, obj);
						} else if (func.equals("trackEvent")) {
							AppActivity.trackEvent(mContext, obj);
						} else if (func.equals("showCustomerService")) {
							AppActivity.showCustomerService(mContext);
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int checkPlatformBool(final String func) {
		if (mContext == null)
			return 0;
		return AppActivity.checkPlatformBool(func);
	}

	/**
	 * Without a context every key answers ""; the listed keys are answered here and any other key
	 * is passed to AppActivity.getConfigString.
	 */
	public static String getConfigString(final String key) {
		if (mContext == null)
			return "";

		if (key.equals("systemName")) {
			return YileUtil.getSystemName();
		} else if (key.equals("versionName")) {
			return AppActivity.versionName;
		} else if (key.equals("versionCode")) {
			return AppActivity.versionCode + "";
		} else if (key.equals("getIMEI")) {
			return YileUtil.getIMEI(mContext);
		} else if (key.equals("PACKAGE_PF")) {
			return mContext.getString(R.string.PACKAGE_PF);
		} else if (key.equals("PACKAGE_SUB_PF")) {
			return mContext.getString(R.string.PACKAGE_SUB_PF);
		} else if (key.equals("CONT_URL")) {
			return mContext.getString(R.string.CONT_URL);
		} else if (key.equals("BOARD_URL")) {
			return mContext.getString(R.string.BOARD_URL);
		} else if (key.equals("deviceSize")) {
			DisplayMetrics dm =  mContext.getResources().getDisplayMetrics();
			// For example, a 1080 by 1920 screen gives "1080|1920".
			return dm.widthPixels + "|" + dm.heightPixels;
		} else {
			return AppActivity.getConfigString(key);
		}
	}

	// 語音功能：
	public static void callVoiceChat(final String strJson) {
		if (mContext == null)
			return;
		try {
			final JSONObject obj = new JSONObject(strJson);
			final String func = obj.getString("func");
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// "init_yaya" sets _imInit, which later calls in this same block need;
						// until then every voice func is silently ignored.
						if (func.equals("init_yaya")) {
							String appid = obj.getString("appid");
							if (mContext != null) {
								initRecord(mContext, appid);
								_imInit = true;
							}
						}
						if (_imInit) {
							if (func.equals("start_record")) {
								startAudioRecord();
							} else if (func.equals("stop_record")) {
								stopAudioRecord();
							} else if (func.equals("play_voice")) {
								playRecord(obj.getString("url"), obj.getString("flag"));
							} else if (func.equals("stop_voice")) {
								stopPlayAudio();
							} else if (func.equals("recognize_url")) {
								recognizeUrl(obj.getString("url"), obj.getString("flag"));
							} else if (func.equals("recognize_file")) {
								// For this func the "url" field is passed as a local file path.
								recognizeFile(obj.getString("url"), obj.getString("flag"));
							} else if (func.equals("download_file")) {
								// The "flag" field is passed as downloadFile's save path, not as a
								// flag.
								downloadFile(obj.getString("url"), obj.getString("flag"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The activity and appid are not used beyond echoing appid back to Lua.
	 */
	public static void initRecord(Activity activity, String appid) {
		 
		push("init_yaya", "appid", appid);
	}

	/**
	 * Any earlier recorder is released first; the new file is "<cache>/voice/<millis>.amr", and on
	 * failure the recorder is released and _recorder stays null, so a later stop reports "not
	 * recording".
	 */
	public static void startAudioRecord() {
		// 開始錄音
		if (_recorder != null)
			_recorder.release();
		_recorder = null;
		String path = getVoicePath(mContext) + System.currentTimeMillis() + ".amr";
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			_recorder = recorder;
			_recordPath = path;
			_recordStart = System.currentTimeMillis();
			push("start_record", "path", path);
		} catch (Exception e) {
			recorder.release();
			push("start_record", "error", e.toString());
		}
	}

	public static void stopAudioRecord() {
		// stop record
		if (_recorder == null) {
			push("stop_record", "error", "not recording");
			return;
		}
		MediaRecorder recorder = _recorder;
		// Cleared before stop() so a throwing stop still leaves no recorder behind, and finally
		// releases it either way.
		_recorder = null;
		try {
			recorder.stop();
			// Duration is whole seconds by integer division: 2500 ms gives 2.
			push("stop_record", "path", _recordPath, "time", (System.currentTimeMillis() - _recordStart) / 1000);
		} catch (Exception e) {
			// stop() throws when nothing was recorded yet
			push("stop_record", "error", e.toString());
		} finally {
			recorder.release();
		}
	}

	/**
	 * Creates the voice folder under the cache dir and returns it with a trailing '/', so callers
	 * append a file name directly.
	 */
	public static String getVoicePath(Context context) {
		File dir = new File(context.getCacheDir(), "voice");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static void stopPlayAudio() {
		// stop playAudio
		if (_player != null) {
			_player.stop();
			_player.release();
			_player = null;
		}
		// Reported to Lua even when nothing was playing.
		push("stop_voice");
	}

	/**
	 * prepare() is synchronous, so loading the source runs on the caller's thread (the UI thread
	 * when reached from callVoiceChat).
	 */
	public static void playRecord(String url, String flag) {
		if (_player != null)
			_player.release();
		_player = null;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// A newer playRecord may already have replaced _player; only the field that
					// still points at this player is cleared.
					if (_player == mp)
						_player = null;
					push("play_voice_end", "flag", flag);
				}
			});
			player.prepare();
			player.start();
			_player = player;
			push("play_voice", "flag", flag, "path", url);
		} catch (Exception e) {
			player.release();
			push("play_voice", "flag", flag, "error", e.toString());
		}
	}

	public static void uploadFile(String filePath, String flag) {
	}

	/**
	 * The download runs on its own thread; push is safe from there because pushPlatformFunc
	 * reposts to the GL thread.
	 */
	public static void downloadFile(String url, String savePath) {
		// 下載錄音
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					saveUrl(url, savePath);
					push("download_file", "path", savePath);
				} catch (Exception e) {
					push("download_file", "path", savePath, "error", e.toString());
				}
			}
		}).start();
	}

	public static void recognizeFile(String filePath, String flag) {
		// 語音識別
		recognize(filePath, "recognize_file", flag);
	}

	/**
	 * The URL is saved to "<cache>/voice/url_<millis>" on a worker thread, then recognition starts
	 * back on the UI thread, where SpeechRecognizer has to be created and used.
	 */
	public static void recognizeUrl(String url, String flag) {
		// 語音識別
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = getVoicePath(mContext) + "url_" + System.currentTimeMillis();
				try {
					saveUrl(url, path);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recognize(path, "recognize_url", flag);
						}
					});
				} catch (Exception e) {
					push("recognize_url", "flag", flag, "error", e.toString());
				}
			}
		}).start();
	}

	/**
	 * Recognizes the speech in an audio file; the recognizer reads the file itself (API 33+).
	 */
	private static void recognize(String path, final String func, final String flag) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		final ParcelFileDescriptor audio;
		try {
			// Below API 33 the failure goes back to Lua on the same func channel, as an error with
			// the flag, rather than throwing.
			if (Build.VERSION.SDK_INT < 33)
				throw new IOException("recognizing a file needs Android 13");
			audio = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			push(func, "flag", flag, "error", e.toString());
			return;
		}
		intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio);
		final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
		recognizer.setRecognitionListener(new RecognitionListener() {
			/** The recognizer has answered: it and the file are no longer needed. */
			private void finish() {
				recognizer.destroy();
				try {
					audio.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResults(Bundle results) {
				finish();
				// Only the first candidate is returned; a missing or empty list gives "".
				ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				push(func, "flag", flag, "text", texts == null || texts.isEmpty() ? "" : texts.get(0));
			}

			@Override
			public void onError(int error) {
				finish();
				// error is the SpeechRecognizer error code, sent as a number.
				push(func, "flag", flag, "error", error);
			}

			@Override
			public void onReadyForSpeech(Bundle params) {
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
		recognizer.startListening(intent);
	}

	/**
	 * Saves what the URL (http(s) or file) gives to path, making its folder.
	 */
	private static void saveUrl(String url, String path) throws IOException {
		// For HTTP(S) a non-200 status throws before the file is created; file: URLs skip that
		// check.
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
		}
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	/**
	 * Sends Lua {"func": func} with the given key-value pairs.
	 */
	static void push(String func, Object... pairs) {
		try {
			JSONObject obj = new JSONObject().put("func", func);
			for (int i = 0; i < pairs.length; i += 2)
				obj.put((String) pairs[i], pairs[i + 1]);
			pushPlatformFunc(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void clearCache() {
		// 清理緩存
		if (mContext == null)
			return;
		// Empties the cache dir, including the voice folder, which getVoicePath recreates on its
		// next use.
		deleteContents(mContext.getCacheDir());
	}

	/**
	 * Depth-first: a folder's children go before the folder, since File.delete fails on a
	 * non-empty directory; listFiles gives null for a non-directory or a read error.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				deleteContents(file);
			file.delete();
		}
	}

	/**
	 * Lua handler id stored by setPlatfromListener and used by every push; 0 until it is set.
	 */
	private static int platformListener = 0;

	public static void setPlatfromListener(int local) {
		platformListener = local;
	}

	public static void pushPlatformFunc(final String dict) {
		if (mContext == null)
			return;
		// Reposted to the GL thread so Lua is always called on the Cocos2d-x thread, whatever
		// thread push came from.
		mContext.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// 调用Java栈回调lua函数callback，并传了一个字符串过去       
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
			}
		});

	}

	public static void openURL(final String url) {
		if (mContext == null)
			return;
		Uri uri = Uri.parse(url);
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void showToast(final String msg, final int delay) {
		if (mContext == null)
			return;
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// delay is in seconds only as a threshold: 2 shows a short toast, 3 or more a long
				// one.
				if (delay < 3) {
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Returns 0 for no usable network, 2 when an active network exists and the Wi-Fi radio is
	 * enabled, else 1; 2 does not prove the active network is Wi-Fi.
	 */
	public static int getNetState() {
		ConnectivityManager cm = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			boolean active = false;
			try {
				// getActiveNetworkInfo returns null with no active network, and the resulting
				// exception is mapped to 0.
				active = cm.getActiveNetworkInfo().isAvailable();
			} catch (Exception e) {
				return 0;
			}

			if (!active) {
				return 0;
			}
			WifiManager wm = (WifiManager) Cocos2dxActivity.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (null != wm && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * style and key are ignored, and the indicator always shows an empty message.
	 */
	public static void showActivityIndicator(String style, String key) {
		if (mContext == null)
			return;
		YileUtil.showActivityIndicator(mContext, "");
	}

	public static void hideActivityIndicator() {
		if (mContext == null)
			return;
		YileUtil.hideActivityIndicator(mContext);
	}
}
