/*
 * Builds one list row per coupon map, showing store name, remark, audio length, post time, a
 * formatted distance and the remaining count, and wires three actions on the row: a report dialog,
 * an audio preview and a grab-coupon confirmation. The two network actions go through
 * DE.serverCall and report back only by posting what-codes to mHandler, which opens or closes the
 * shared progress dialog and shows toasts. The MediaPlayer and the report-reason ArrayAdapter are
 * created on the first getView call and shared by all rows. selectPosition carries the grabbed
 * row's index from discountlist to the handler, which passes it to the CustomClick set through
 * setOnItemClick.
 */
package com.lanbetra.xikou.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.views.MyDialog;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class RoarCouponListAdapter extends Adapter<Map<String, Object>> {
	/**
	 * Overwritten on every getView call, so it only holds the picture URL of the last row bound.
	 */
	String imageThumbUrl;
	private ImageLoader mImageLoader;
	private ImageDownLoader mImageDownLoader;
	/**
	 * One player serves every row; it is reset before each new source is set.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set true when a preview dialog opens and false when it closes; the shown code only reads it
	 * in a log line.
	 */
	private boolean ifOpenMedia = false;
	private ArrayAdapter<String> adapter;
	/**
	 * Written by discountlist and read by handler case 1; a second grab sent before the first
	 * reply arrives overwrites it.
	 */
	private int selectPosition;
	/**
	 * Must be set before a grab succeeds, because handler case 1 calls selectItem on it without a
	 * null check.
	 */
	public CustomClick onclick;
	public void setOnItemClick(CustomClick onclick) {
		this.onclick = onclick;
	}
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public RoarCouponListAdapter(Context context) {
		super(context);
		mImageLoader = new ImageLoader(context);
	}
	@Override
	@SuppressLint("ViewHolder")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Runs only on the first bind; every later row reuses the same player and reason list.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			adapter = new ArrayAdapter<String>(mContext,
					android.R.layout.select_dialog_singlechoice,
					new String[] { "骚扰", "色情", "广告", "虚假信息" });
		}
		
		// The cast requires each list element to be a HashMap; any other Map implementation throws
		// ClassCastException.
		final HashMap<String, Object> map = (HashMap<String, Object>) mList.get(position);
		// A fresh row is inflated on every call and convertView is ignored, so each row's
		// listeners always capture this row's map and position.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_listview_roarcoupon, null);
		ImageView iv_shoppng = (ImageView) view.findViewById(R.id.iv_shoppng);
		ImageView iv_order_state = (ImageView) view
				.findViewById(R.id.iv_order_state);
		TextView tv_operate = (TextView) view.findViewById(R.id.tv_operate);
		TextView tv_CompanyName = (TextView) view
				.findViewById(R.id.tv_CompanyName);
		TextView tv_ronnum = (TextView) view.findViewById(R.id.tv_ronnum);
		TextView tv_addtime = (TextView) view.findViewById(R.id.tv_addtime);
		TextView distance = (TextView) view.findViewById(R.id.distance);
		TextView view1 = (TextView) view.findViewById(R.id.tv_couponNum);
		TextView tv_mediatime = (TextView) view.findViewById(R.id.tv_mediatime);
		TextView tv_remarkinfo = (TextView) view.findViewById(R.id.tv_remarkinfo);
		Button bt_openMedia = (Button) view.findViewById(R.id.bt_openMedia);
		Button bt_getCoupon = (Button) view.findViewById(R.id.bt_getCoupon);

		// Any exception here, such as a non-numeric dist or robnum, is only logged, and the
		// statements after the failing one in this block are skipped.
		try {
			tv_CompanyName.setText(StringUtil.Object2String(map
					.get("store_name")));

			tv_remarkinfo.setText(StringUtil.Object2String(map.get("remarkinfo")));
			tv_mediatime.setText(StringUtil.Object2String(map.get("audiotime"))
					+ "\'");
			tv_addtime.setText("发布时间："
					+ StringUtil.Object2String(map.get("addtime")));

			String strDistance = StringUtil.Object2String(map.get("dist"));

			// dist is split at 999 and 20: 1234 gives "1 km", 350 gives "350 m", and 20 or less
			// gives "旁边"; no fraction digits are shown.
			double rr = Double.parseDouble(strDistance);
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(0);
			if (rr > 999) {
				distance.setText(nf.format(rr / (double) 1000) + " km");
			} else {
				if (rr > 20)
					distance.setText(nf.format(rr) + " m");
				else
					distance.setText("旁边");
			}
			iv_order_state.setVisibility(View.GONE);
			// Remaining is robnum minus be_robnum, e.g. robnum 10 and be_robnum 3 give "剩余：7".
			tv_ronnum.setText("剩余："
					+ (Integer.valueOf(StringUtil.Object2String(map
							.get("robnum"))) - Integer.valueOf(StringUtil
							.Object2String(map.get("be_robnum")))));
		} catch (Exception e) {
			Log.i("errorinfo", e.toString());
		}

		// Set outside the try block, so the picture still loads when a text field failed to parse.
		imageThumbUrl = StringUtil.Object2String(map.get("pic"));

		mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);

		tv_operate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list preselects index 0, but nothing is sent until the user taps an item.
				new AlertDialog.Builder(mContext)
						.setTitle("举报这个需求")
						.setSingleChoiceItems(adapter, 0,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// which is 0-based, so the four reasons are sent as
										// reporttype 1 to 4; both map values must be present
										// because toString is called on them directly.
										complain_user(map.get("roraid")
												.toString(), map.get("store_id")
												.toString(), which + 1 ,position);
										dialog.dismiss();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		});

		bt_openMedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("click", "click...." + ifOpenMedia);
				// An audiofile value containing ".png" is treated as having no audio: a toast is
				// shown and no dialog opens.
				if (StringUtil.Object2String(map.get("audiofile")).contains(
						".png")) {
					ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
				} else {
					try {

						ifOpenMedia = true;

						MyDialog dialog = new MyDialog(mContext);
						// Playback is prepared inside the listener that MyDialog invokes, not when
						// the button is tapped.
						dialog.setOnShowCompareListener(new MyDialog.OnShowCompareListener() {
							public void compareListener() {
								ifOpenMedia = false;
								// reset returns the player to its idle state, which setDataSource
								// requires after a previous clip.
								mediaPlayer.reset();
								try {
									mediaPlayer.setDataSource(
											StringUtil.Object2String(map.get("audiofile")));
									// prepareAsync() returns at once; playback starts when the
									// source is ready.
									mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										public void onPrepared(MediaPlayer mp) {
											mp.start();
										}
									});
									mediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								 }
								});

						dialog.setMessage("正在试听...").setPositiveButton(
								"关闭语音",
								new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int which) {
										// This button is the dialog's only action in the shown
										// code; reset stops any clip that is still playing.
										if (mediaPlayer != null)
											mediaPlayer.reset();
										ifOpenMedia = false;
									}
								}).setCancelable(false).show();

					} catch (Exception e) {
						ifOpenMedia = false;
						e.printStackTrace();
					}
				}
			}
		});

		bt_getCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so no confirmation dialog appears while offline.
				if(NetworkUtil.isOnline(mContext)){
				Log.i("click", "click");

				final Dialog dialog_sendAudio = new Dialog(mContext, R.style.MyDialog1);
				dialog_sendAudio.setContentView(R.layout.qiangroar_dialog);
				dialog_sendAudio.setCancelable(false);

				final TextView tvSure = (TextView) dialog_sendAudio
						.findViewById(R.id.dialog_button_ok);
				final TextView tvCancel = (TextView) dialog_sendAudio
						.findViewById(R.id.dialog_button_cancel);

				tvSure.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						discountlist(StringUtil.Object2String(map.get("roraid")),position);
						dialog_sendAudio.dismiss();
					}
				});
				tvCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog_sendAudio.dismiss();
					}
				});

				dialog_sendAudio.show();
				}else{
					ToastManager.getInstance(mContext).showToast("网络连接失败！");
				}

			}
		});

		return view;
	}

	private void discountlist(String roarid,final int position) {

		// The index is stored before the request because the reply arrives later in a callback.
		selectPosition = position;
		// what 0 makes the handler show the progress dialog while the request runs.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", DE.getUserId());
		params.put("roarid", roarid);
        
        DE.serverCall("rora/discountlist", params, new ServerCallback() {
        	
			@Override
			public boolean serverCallback(String name, Object data, boolean success,
					int errcode, String errdesc, Map<String, Object> request_params) {
				
				Log.i("ProductDetailPages", success + "   " + errcode + "   " + data);
				// Success is judged by errcode alone; a non-zero code sends what 101 with errdesc
				// as the toast text.
				if(errcode == 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					Message msg = new Message();
					msg.what = 101;
					msg.obj = errdesc;
					mHandler.sendMessage(msg);
				}
				return false;
			}
        });
	}
	/**
	 * An empty roarid returns silently; when offline only a toast is shown and nothing is sent.
	 */
	private synchronized void complain_user(String roarid, String storeid,int reporttype,final int position) {
		
		if(!roarid.equals("")){
		if(NetworkUtil.isOnline(mContext)){
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("storeid", storeid);
		params.put("roarid", roarid);
		params.put("type", 1);
		params.put("rora_type", 2);
		params.put("userid", DE.getUserId());
		params.put("reporttype", reporttype);
		params.put("reason", "");


		Log.i("rora/shops_order_list", storeid + "/" +roarid +
				"/" + reporttype +
				"/" );

		DE.serverCall("rora/complain_shoper", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int errcode, String errdesc, Map<String, Object> request_params) {
				Log.i("rora/shops_order_list", errcode + "/" + errdesc + "/" + data);
				// errcode 0 sends what 2, the success toast; any other code sends what 102, the
				// failure toast.
				if (errcode == 0) {
					mHandler.sendEmptyMessage(2);
				} else {
					mHandler.sendEmptyMessage(102);
				}
				return false;
			}
		});
		}else
		    ToastManager.getInstance(mContext).showToast("网络连接失败！");
		}
	}
	/**
	 * Receives the index of the row whose grab the server accepted.
	 */
	public interface CustomClick {
		public void selectItem(int position);

	}
	/**
	 * Crops the centered square of the bitmap and draws it with corners of radius 20 px whatever
	 * the size; e.g. 200x100 takes source x 50 to 150 into a 100x100 output.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			// The subtraction and halving happen in int before widening, so an odd difference
			// truncates: 201x100 gives a clip of 50.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		int color = 0xff424242;
		Paint paint = new Paint();
		Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right,
				(int) dst_bottom);
		RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		// The canvas is cleared to transparent, then an opaque rounded rectangle is drawn as the
		// mask.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, 20,20, paint);

		// SRC_IN keeps bitmap pixels only where the mask is opaque, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress("请稍后..");
				break;
			case 1:
				closeProgress();
				ToastManager.getInstance(mContext).showToast("抢单成功！");
				onclick.selectItem(selectPosition);
				break;
			case 3:
				String str = (String) msg.obj;
				// The text only shows if this call creates the dialog, because showProgress
				// applies the message on creation alone.
				showProgress(str);
				break;
			case 4:
				closeProgress();
				break;
			case 101:
				closeProgress();
				try {
					// msg.obj is the server's errdesc; null falls back to the generic failure
					// text.
					if (msg.obj != null)
						ToastManager.getInstance(mContext).showToast(
								"" + msg.obj.toString());
					else
						ToastManager.getInstance(mContext).showToast("抢单失败");
				} catch (Exception e) {
					ToastManager.getInstance(mContext).showToast("抢单失败");
				}

				break;
			case 2:
				closeProgress();
				ToastManager.getInstance(mContext).showToast("举报成功！");
				
				break;
			case 102:
				closeProgress();
				ToastManager.getInstance(mContext).showToast("举报失败");
				break;
			}

		}

	};

	/**
	 * Created on first use and reused by every later showProgress call.
	 */
	ProgressDialog myProgressDialog = null;

	public void showProgress(String msg) {
		// The message is applied only when the dialog is first built, so later calls with
		// different text keep the first text.
		if (myProgressDialog == null) {
			myProgressDialog = new ProgressDialog(mContext);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myProgressDialog.setMessage(msg);
			// The back key can cancel it, but a touch outside cannot.
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		if (!myProgressDialog.isShowing()) {
			myProgressDialog.show();
		}
	}

	public void closeProgress() {
		// Exceptions from dismiss are only printed, so the handler case that called this goes on
		// to show its toast.
		try {
			if (myProgressDialog != null && myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
