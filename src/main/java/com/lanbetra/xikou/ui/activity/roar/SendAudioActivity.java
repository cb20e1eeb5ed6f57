/*
 * Records a voice clip while the microphone image is held, then lets the user preview it, pick a
 * category and upload it. A press starts a background seconds counter and an AudioRecorder2Mp3Util
 * recording. A release stops and converts the recording on a worker thread, which reports back
 * through mHandler. Message 2 opens the send dialog in loadAudio, whose confirm button calls
 * sendAudioToShops; the upload result returns as message 3 or 101. The threads share the
 * ifStopRecord and startRecord flags and the static recordAudioFile and recordTime fields.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.AudioRecorder2Mp3Util;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送语音
 * 
 * @describe com.lanbetra.xikou.ui.activity.roar
 * @file SendAudioActivity.java
 */
public class SendAudioActivity extends BaseActivity {
	private MediaRecorder mr;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Holds the last converted recording. Each press clears it and each release replaces it with
	 * mediaStop's result, so null means there is no clip to preview or upload.
	 */
	public static File recordAudioFile = null;
	private EditText et_tip;
	private String mediaSavePath = "";
	/**
	 * Seconds that must pass after uptime before a new press may start recording; with 2, a press
	 * 1500 ms after the last loadAudio call only shows a toast.
	 */
	private int recordInterval = 2;
	/**
	 * 上次结束录音的时间点
	 */
	private long uptime = 0;
	AudioRecorder2Mp3Util audiorecorder = null;
	/**
	 * Whole seconds counted by the mediaRecord thread and sent as audiotime, so a clip released
	 * after the third tick reports 3.
	 */
	public static int recordTime = 0;
	private Dialog myDialog;
	int roarClass=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sendaudio);
		if (getIntent() != null) {
			roarclass=getIntent().getIntExtra("roarClass", 1);
		}
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ImageViewListener l = new ImageViewListener();
		tv_recordState = (TextView) findViewById(R.id.tv_recordState);
		iv_mediaRecorder = (ImageView) findViewById(R.id.iv_mediaRecorder);
		iv_mediaRecorder.setOnClickListener(l);
		iv_mediaRecorder.setOnTouchListener(l);
	}

	private ImageView iv_mediaRecorder;
	TextView text_msg;
	private TextView tv_recordState;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!ifStopRecord) {
				tv_recordState.setText("正在录制..." + "[" + msg.what + "]");
			} else {
				// Elapsed milliseconds since startRecordTime decide the text. With recordTimeValue
				// 2 and maxRecordTime 60, 1800 ms is too short, 30000 ms is accepted, and 61000 ms
				// shows a limit of 60 / 60 = 1 minute.
				if (new Date().getTime() - startRecordTime > recordTimeValue * 1000) {
					if (new Date().getTime() - startRecordTime > maxRecordTime * 1000) {
						tv_recordState.setText("请保证你的录音时间不要超过" + maxRecordTime / 60 + "分钟");
					} else
						tv_recordState.setText("录制完成，长按重新录制");
				} else {
					tv_recordState.setText("内容太短，请重新录制！");
				}
			}
		}
	};

	/**
	 * Runs on the main thread from message 2 once a file exists. A clip longer than
	 * recordTimeValue opens the send dialog, even past maxRecordTime, where only the status text
	 * differs. A shorter clip only shows the retry text.
	 */
	public void loadAudio() {
		if (new Date().getTime() - startRecordTime > recordTimeValue * 1000) {
			if (new Date().getTime() - startRecordTime > maxRecordTime * 1000) {
				tv_recordState.setText("请保证你的录音时间不要超过" + maxRecordTime / 60 + "分钟");
			} else
				tv_recordState.setText("录制完成，长按重新录制");

			final Dialog dialog_sendAudio = new Dialog(this, R.style.MyDialog1);
			dialog_sendAudio.setContentView(R.layout.sendaudio_dialog);
			dialog_sendAudio.setCancelable(false);
			RadioGroup rg=(RadioGroup) dialog_sendAudio.findViewById(R.id.rg_roarclass);
			// Only values 1 to 4 have a button, so any other roarclass leaves the group unchecked.
			if(roarclass==1)
				rg.check(R.id.rb_roarclass1);
			else if(roarclass==2)
				rg.check(R.id.rb_roarclass2);
			else if(roarclass==3)
				rg.check(R.id.rb_roarclass3);
			else if(roarclass==4)
				rg.check(R.id.rb_roarclass4);
			
			// A new selection overwrites the activity field, so the choice carries over to the
			// next dialog.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId==R.id.rb_roarclass1)
						roarclass=1;
					else if(checkedId==R.id.rb_roarclass2)
						roarclass=2;
					else if(checkedId==R.id.rb_roarclass3)
						roarclass=3;
					else if(checkedId==R.id.rb_roarclass4)
						roarclass=4;
				}
			});
			TextView tvSure, tvCancel, tvAudio;
			tvSure = (TextView) dialog_sendAudio.findViewById(R.id.dialog_button_ok);
			tvCancel = (TextView) dialog_sendAudio.findViewById(R.id.dialog_button_cancel);
			tvAudio = (TextView) dialog_sendAudio.findViewById(R.id.dialog_button_audio);
			et_tip = (EditText) dialog_sendAudio.findViewById(R.id.et_tip);
			tvSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_sendAudio.dismiss();
					// When the tip helper returns "input is null", an empty tip is sent instead.
					sendAudioToShops(recordTime, roarclass+"", ComponentValue.getEditTextData(et_tip).equals("input is null") ? "" : ComponentValue.getEditTextData(et_tip));
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_sendAudio.dismiss();
				}
			});
			tvAudio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						new AlertDialog.Builder(SendAudioActivity.this).setMessage("正在试听...").setPositiveButton("关闭语音", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mediaPlayer != null) {
									mediaPlayer.stop();
								}
							}
						}).setCancelable(false).show();
						// reset lets the shared player load a new source after an earlier preview.
						// prepare runs synchronously, and any failure, such as a missing file, is
						// only logged.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(recordAudioFile.getAbsolutePath());
						mediaPlayer.prepare();
						mediaPlayer.start();

					} catch (Exception e) {
						Log.i("mediaPlayerlog", e.toString());
					}

				}
			});
			dialog_sendAudio.show();
		} else {
			tv_recordState.setText("内容太短，请重新录制!");
		}
		// Stamped whether or not the clip was accepted, so the recordInterval wait in onTouch
		// counts from here.
		uptime = new Date().getTime();
		iv_mediaRecorder.setImageResource(R.drawable.ico_roar_bg);
	}

	/**
	 * 录音开始的时间
	 */
	private long startRecordTime = 0;
	/**
	 * 录音时间长度
	 */
	private int recordTimeValue = 2;
	private int maxRecordTime = 60;
	private int roarclass = 1;

	/**
	 * The counter thread starts before the recorder is created and keeps running until
	 * ifStopRecord is set, even if starting the recorder throws, since that exception is only
	 * logged.
	 */
	private void mediaRecord() {

		ifStopRecord = false;
		recordTime = 0;
		try {
			new Thread() {
				@Override
				public void run() {
					while (!ifStopRecord) {
						recordTime++;
						handler.sendEmptyMessage(recordTime);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			audiorecorder = new AudioRecorder2Mp3Util(new Date().getTime() + "");
			audiorecorder.startRecording();
		} catch (Exception e) {
			Log.i("keys", "" + e.toString());
		}

	}

	boolean ifStopRecord = false;

	/**
	 * Called off the main thread by the release handler. Returns the converted file, or null when
	 * stopping or converting throws; in that case the idle prompt is restored through
	 * runOnUiThread, because views may only be changed on the main thread.
	 */
	private File mediaStop() {
		File result = null;
		try {
			result = audiorecorder.stopRecordingAndConvertFile();
			audiorecorder.close();
			ifStopRecord = true;
			startRecord = false;
			ifStopRecord = true;
			startRecord = false;
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					tv_recordState.setText("按住说话，松手即可发送录制内容");
				}
			});
		}

		return result;
	}

	private boolean startRecord = false;

	class ImageViewListener implements View.OnClickListener, View.OnTouchListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.iv_mediaRecorder) {
				Log.i("keys", "454584");
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v.getId() == R.id.iv_mediaRecorder) {
				// startRecord makes a release after a refused press do nothing. Setting
				// ifStopRecord first ends the counter loop. A worker thread then shows the
				// processing dialog, stops and converts the recording, and posts message 2 so the
				// result is handled on the main thread.
				if (event.getAction() == MotionEvent.ACTION_UP && startRecord) {
					Log.i("keys", "抬起");
					ifStopRecord = true;
					new Thread() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
							recordAudioFile = mediaStop();
							mHandler.sendEmptyMessage(2);
						}
					}.start();
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					recordAudioFile = null;
					Log.i("keys", "按下");
					// A press within recordInterval seconds of uptime is refused with a toast, for
					// example 1 s after the last dialog when the interval is 2.
					if (new Date().getTime() - uptime > recordInterval * 1000) {
						startRecordTime = new Date().getTime();
						mediaRecord();
						startRecord = true;
						tv_recordState.setText("正在录制...");
						iv_mediaRecorder.setImageResource(R.drawable.ico_roar_bg);
					} else {
						Toast.makeText(SendAudioActivity.this, "请不要操作太频繁!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Returning false hands the event on to the view; setOnClickListener made it
			// clickable, so it still receives the gesture through ACTION_UP.
			return false;
		}
	}

	@Override
	public void leftbuttonclick(View v) {
		finish();
	}

	public void showProgressDialog(String msg) {
		if (myDialog == null) {
			myDialog = new Dialog(this, R.style.MyDialog1);
			myDialog.setContentView(R.layout.activity_customprogress);
			text_msg = (TextView) myDialog.findViewById(R.id.id_tv_loadingmsg);
			LinearLayout linear_showDialog = (LinearLayout) myDialog.findViewById(R.id.linear_showDialog);// 屏幕中间显示的一条
			linear_showDialog.getBackground().setAlpha(180);
			text_msg.setText(msg);
			myDialog.setCancelable(false);
			myDialog.setCanceledOnTouchOutside(false);
		}
		text_msg.setText(msg);
		if (!myDialog.isShowing()) {
			myDialog.show();
		}
	}

	@Override
	public void closeProgress() {
		try {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgressDialog_style1("正在处理请稍后..");
				break;
			case 1:
				showProgressDialog("需求发送中...");
				break;
			case 2:
				closeProgress_style1();
				if (recordAudioFile == null) {
					ToastManager.getInstance(SendAudioActivity.this).showToast("录制失败，请重试！");
				} else
					loadAudio();
				break;
			case 3:
				closeProgress();
				// The success data must be a Map holding roarid, which is passed on to the waiting
				// screen.
				showInfoDialog(StringUtil.Object2String(((Map<?, ?>) msg.obj).get("roarid")));
				break;
			case 101:
				ToastManager.getInstance(SendAudioActivity.this).showToast("需求发布失败了，再试一次！");
				closeProgress();
				break;
			default:
				break;
			}
		};
	};

	private void showInfoDialog(final String roarid) {
		final Dialog dialog_sendAudio = new Dialog(SendAudioActivity.this, R.style.MyDialog1);
		dialog_sendAudio.setContentView(R.layout.dialog_roar_sendroarinfo);
		dialog_sendAudio.setCancelable(false);
		TextView tvSure;
		tvSure = (TextView) dialog_sendAudio.findViewById(R.id.dialog_button_ok);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_sendAudio.dismiss();
				startActivity(new Intent(SendAudioActivity.this, WaitShopsActivity.class).putExtra("roarid", roarid));
				finish();
			}
		});
		dialog_sendAudio.show();
	}

	/**
	 * 发送语音
	 * 
	 * @param audioTime
	 * @param tip
	 */
	private synchronized void sendAudioToShops(int audioTime, String consumeClass, String tip) {

		// When offline, nothing is sent and a toast is shown. When online, message 1 first shows
		// the sending dialog, so every later early return must close it, either directly or
		// through message 101.
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(1);
			final File audioFile = recordAudioFile;
			if (audioFile == null) {
				closeProgress();
				return;
			}

			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("cityname", MainActivity.initCity);
			params.put("userid", DE.getUserId());
			params.put("lat", LocationService.latitude);
			params.put("lng", LocationService.longitude);
			params.put("audiotime", audioTime);
			params.put("tip", tip);

			String sortclass = "";
			// Each category maps to a server sortclass list: 1 to "1", 2 to "3,5", 3 to "4,92,8"
			// and 4 to "9", so roarclass 3 sends consumeclass "4,92,8". "-1" aborts as a failure,
			// and any other value sends an empty string.
			if (consumeClass.equals("-1")) {
				mHandler.sendEmptyMessage(101);
				return;
			} else if (consumeClass.equals("1"))
				sortclass = "1";
			else if (consumeClass.equals("2"))
				sortclass = "3,5";
			else if (consumeClass.equals("3"))
				sortclass = "4,92,8";
			else if (consumeClass.equals("4"))
				sortclass = "9";

			params.put("consumeclass", sortclass);
			Log.i("roar/sendAudioToShops", params.toString());
			// The callback only builds a Message for mHandler and never touches views itself: code
			// 0 becomes message 3 carrying the response data, and any other code becomes message
			// 101 carrying the server text.
			ServerEngine.sendAudioToShops("rora/send_audioTo_shops", params, audioFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String method, Object data, boolean isSuc, int code, String message, Map<String, Object> params) {
					Log.i("roar/sendAudioToShops", data + "/" + code + "/" + message);
					Message msg = new Message();
					if (code == 0) {
						msg.what = 3;
						msg.obj = data;
						mHandler.sendMessage(msg);
					} else {
						msg.what = 101;
						msg.obj = message;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});

		} else
			ToastManager.getInstance(getApplicationContext()).showToast("未检测到网络！");
	}
}
