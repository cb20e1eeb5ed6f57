/*
 * Shows one shop's detail page and the actions on it: paying, joining as a member, sharing,
 * ordering food, calling, maps and comments. Every server call goes through DE.serverCall, and
 * each callback posts a Message to mHandler, so all view updates happen on the UI thread in one
 * switch on msg.what. getShopDetail starts the page: its reply (what 1) fills the views, marks and
 * latest comment, then starts the distance work (what 2000). One CustomDialog, baseDialog, is
 * reused for the share, pay, food-order and large-image dialogs, so only one shows at a time and
 * each init method swaps in a new content view. Paying takes two taps: initPayDialogData fetches a
 * quote into consumeMap, and pay() then sends that quote's values.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.CommentActivity;
import com.lanbetra.xikou.ui.activity.detail.MoreCommentActivity;
import com.lanbetra.xikou.ui.activity.detail.SellerDetailActivity;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupListActivity;
import com.lanbetra.xikou.ui.activity.location.OverlayPointActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.orderfood.OrderFoodActivity;
import com.lanbetra.xikou.ui.activity.technician.TechnicianListActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.SelectPicPopupWindow;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.MapUtils;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.PkgManager;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单类-商品详情
 *
 */
public class ShopDetailActivity extends BaseActivity {
	/**
	 * Set in onCreate, so it points at the most recently created instance of this screen.
	 */
	public static ShopDetailActivity instance;
	/**
	 * Filled by mHandler case 1 from the shop detail reply. tvCallPhoneNumber is the odd one out:
	 * it belongs to the call dialog and is rebound each time showCallPhoneDialog builds a new one.
	 */
	private TextView shopnameView, addressView, serviceView, tasteView, envirementView, phoneView, totalSaveView, tvZuanDiscount,
			tvBoDiscount, tvJinDiscount, tvGroupNum, commentCountView, tvCallPhoneNumber;

	/**
	 * The five mark icons are only ever made visible, by getShopMark, when their flag is 1;
	 * nothing here hides them again.
	 */
	private ImageView showImageView, ivDicount, ivGroup, ivSale, ivAuth, ivAgent;

	private RatingBar commentRatingbar, totalRatingbar;
	private TextView commentName, commentText, commentTime;
	/**
	 * Used for the header picture, looked up in its cache by file name first; mImageLoader is used
	 * for the large picture dialog instead.
	 */
	private ImageDownLoader imageDownLoader;
	/**
	 * The group-buy row; mHandler case 1 makes it unclickable when the shop reports zero group
	 * buys.
	 */
	private RelativeLayout layout;
	private SelectPicPopupWindow menuWindow;
	private ImageButton orderBtn, businesBtn, comment_btn, btnJoinMember, btn_pay, share_btn;
	private Button tv_cal_pay_btn, btnIntoWeiWZ;
	/**
	 * Shared by every popup on this screen; each init method replaces its content view, and cases
	 * 31 and 6 dismiss whichever one is showing.
	 */
	protected CustomDialog baseDialog;
	/**
	 * Taken from the "company_id" extra and sent to the server and to other screens under several
	 * key names (id, companyid, store_id, company_id).
	 */
	private String companyId = "", shopDescription;
	private LinearLayout linearLayout;
	private LocationUtils locationUtils;
	/**
	 * Set from "wy_token_open" in the detail reply; when non-empty the site button opens a browser
	 * page with it appended, else only a toast shows.
	 */
	private String token = "";

	/**
	 * True only after a quote reply with arg2 == 1 matched the amount in itxfje; any edit to that
	 * field sets it back to false. The pay button pays when it is true and asks for a quote
	 * otherwise.
	 */
	private boolean isCalculated = false;
	private boolean isJoinMember = false;
	/**
	 * When it equals "1" the join button only shows the already-a-member toast.
	 */
	private String tagJoinMember = "";
	/**
	 * Rebuilt by chooseMap on each call; its order decides which map app opens, since only the
	 * first entry is used.
	 */
	private List<Map<String, String>> mapList;
	private ImageLoader mImageLoader;

	/*  支付对话框开始*/
	private EditText itxfje;
	/**
	 * These belong to the pay dialog and are rebound each time initDialogview inflates a new one,
	 * so mHandler case 3 writes into the dialog built last.
	 */
	private TextView tvhydj, tvfkjr, tvkyxkb, tvkcxkb, tvjs;
	/**
	 * Distance to the shop in metres, set by mHandler case 2000; -1 means not known yet or the
	 * computation failed.
	 */
	private int distanct = -1;
	/**
	 * The latest quote reply. pay() sends its zk_money and need_kb, so the click path only calls
	 * pay() once isCalculated confirms the quote is for the current amount.
	 */
	private Map<String, Object> consumeMap = new HashMap<String, Object>();

	/**
	 * weidu holds the detail reply's "lng" field and jingdu its "lat" field, both as strings;
	 * chooseMap and case 2000 parse them to doubles.
	 */
	private String weidu;
	private String jingdu;
	/*  支付对话框结束*/

	/* 订餐对话框 */
	private EditText etFoodPernum, etFoodDay, etFoodTime;
	/**
	 * rbFoodYuyue checked means a booked time, so orderFood parses eat_time from the day and time
	 * fields; rbFoodBox checked sends canwei 1.
	 */
	private RadioButton rbFoodYuyue, rbFoodBox;
	/**
	 * One listener serves all buttons, including views inside the dialogs (tv_mm, btn_food_order,
	 * shopdetail_pay_btn), which is why ids from several layouts share this switch.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
				case R.id.common_function_btn:
					initShareDialogview();
					break;
				// checklogin opens the login screen and returns false when no password is stored,
				// so the pay dialog only opens for a logged-in user.
				case R.id.pay_btn:
					if (checklogin()) {
						initDialogview();
					}
					break;
				case R.id.shopdetail_follow_btn:
					// The same stored-password test as checklogin, written out here so the login
					// screen opens from the else branch.
					if (DE.getUserPassword() != null && DE.getUserPassword().length() != 0) {

						if ("1".equals(tagJoinMember)) {
							ToastManager.getInstance(ShopDetailActivity.this).showToast("你已是本商家的会员", Toast.LENGTH_SHORT);
						} else {
							AlertDialog.Builder dialog =
									                                           new AlertDialog.Builder(ShopDetailActivity.this);
							dialog.setTitle("提示：")
									.setIcon(android.R.drawable.btn_star)
									.setMessage("你确定成为本商家的会员？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The button switches to its joined look at once,
											// before joinMember's reply arrives.
											btnJoinMember.setBackgroundResource(R.drawable.huiyuanka_selectedto);
											joinMember();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
							dialog.show();
						}
					} else {
						Intent intnt = new Intent(ShopDetailActivity.this, LoginActivity.class);
						startActivity(intnt);
					}
					break;
				case R.id.comment_btn:
					// 先登录在评论
					if (checklogin()) {
						// A static flag read by CommentActivity; it is set to false before launch
						// so this entry opens the screen with it cleared.
						CommentActivity.ifxiaofei = false;
						Intent intent = new Intent(ShopDetailActivity.this, CommentActivity.class);
						intent.putExtra("store_id", companyId);
						intent.putExtra("store_name", shopnameView.getText().toString());
						startActivity(intent);
					}
					break;
				case R.id.btn_into_weiwangzhan:
					// An empty or null token means the shop reported no site, so only a toast
					// shows.
					if (token != null && !"".equals(token)) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://wx.shop.example/index.php?g=Wap&m=Index&a=index&token=" + token));
						startActivity(intent);
					} else {
						ToastManager.getInstance(ShopDetailActivity.this).showToast("此商家暂时没有开通微网站", Toast.LENGTH_LONG);
					}

					break;
				// This only opens the choice dialog; the menu screen is launched later from
				// btn_food_order through orderFood.
				case R.id.prodetail_order_btn:
					// 点餐：先选到店或预约、餐位、人数和时间
					initFoodOrderDialog();
					break;
				case R.id.btn_food_order:
					orderFood();
					break;
				case R.id.prodetail_business_btn:
					// 技师列表
					Intent businessIntent = new Intent(ShopDetailActivity.this, TechnicianListActivity.class);
					businessIntent.putExtra("store_id", companyId);
					businessIntent.putExtra("store_name", shopnameView.getText().toString());
					startActivity(businessIntent);
					break;
				case R.id.prodetail_address_map_tx:
					chooseMap();
					break;
				// Falls through, so tapping the phone row or the number text both open the call
				// dialog.
				case R.id.prodetail_phone_map_layout:

				case R.id.prodetail_phone_map_tx:
					// 拨打电话
					showCallPhoneDialog();
					// Must come after showCallPhoneDialog, because that call rebinds
					// tvCallPhoneNumber to the new dialog's view.
					tvCallPhoneNumber.setText(phoneView.getText().toString());
					break;
				case R.id.prodetail_tuangou_layout:
					// 团购
					Intent groupIntent = new Intent(ShopDetailActivity.this, GroupListActivity.class);
					groupIntent.putExtra("store_id", companyId);
					groupIntent.putExtra("classId", "5");
					groupIntent.putExtra("className", "团购");
					Log.i("", "--->store_id:" + companyId);
					startActivity(groupIntent);
					break;
				case R.id.prodetail_sellordetail_layout:
					// 商家详情
					Intent sellIntent = new Intent(ShopDetailActivity.this, SellerDetailActivity.class);
					sellIntent.putExtra("store_id", companyId);
					startActivity(sellIntent);
					break;
				case R.id.tx_prodetail_comment_more:
					Intent commentIntent = new Intent(ShopDetailActivity.this, MoreCommentActivity.class);
					commentIntent.putExtra("company_id", companyId);
					commentIntent.putExtra("count", commentCountView.getText().toString());
					startActivity(commentIntent);
					break;
				// Each share option opens the chosen app, then getXiKouBi reports the share and
				// closes the share dialog; it runs even when initShareIntent found no matching app
				// and returned early.
				case R.id.tv_mm:
					initShareIntent("com.tencent.mm");
					getXiKouBi();
					break;
				case R.id.tv_weibo:
					initShareIntent("com.sina.weibo");
					getXiKouBi();
					break;
				case R.id.tv_qq:
					// Matched as a substring of the lowercased package or activity name of each
					// share target.
					initShareIntent("tencent.mobileqq");
					getXiKouBi();
					break;
				case R.id.tv_message:
					// callSystemMMSIntent throws when no messaging app whose name contains
					// "com.android" is found; the catch then sends the same text through a plain
					// smsto intent and lets the system pick an app.
					try {
						callSystemMMSIntent("");
						getXiKouBi();
					} catch (Exception e) {
						e.printStackTrace();
						Uri uri = Uri.parse("smsto:");
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("sms_body",
								"店名：" + shopnameView.getText() + "\n地址：" + addressView.getText() + "\n电话：" + phoneView.getText() + "\n更多详情：http://test.shop.example/");
						startActivity(it);
					}
					break;
				case R.id.shopdetail_pay_btn:
					// 订单支付
					if ((itxfje == null || itxfje.getText().length() == 0 || itxfje.getText().toString().startsWith("0"))) {
						ToastManager.getInstance(ShopDetailActivity.this).showToast("尊敬的客户，请输入正确的消费金额！");
						return;
					}
					// Example: the user types 100 and taps; initPayDialogData("100", 1) runs, case
					// 3 sets isCalculated and switches to the pay look, and a second tap calls
					// pay(). Editing the amount in between resets the flag.
					if (isCalculated) {
						pay();
					} else {
						initPayDialogData(itxfje.getText().toString(), 1);
					}
					break;
			}
		}

	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes used: 0 shows progress, 1 fills the detail, 3 shows a quote, 2000 computes
			// distance, 4 and 5 toast server text, 31 toasts and closes the dialog, 6 confirms
			// payment.
			switch (msg.what) {
				case 0:
					showProgress();
					break;
				case 1:
					closeProgress();
					// msg.obj is the data object from the index/shopdetail reply, cast to a map of
					// its fields.
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					Log.d("", "FLAG shopdetail-=" + map);
					shopnameView.setText(StringUtil.Object2String(map.get("store_name")));
					tvZuanDiscount
							.setText(StringUtil.Object2String(map.get("member_zk3")) + "折");
					tvBoDiscount
							.setText(StringUtil.Object2String(map.get("member_zk2")) + "折");
					tvJinDiscount
							.setText(StringUtil.Object2String(map.get("member_zk1")) + "折");
					totalSaveView
							.setText("性价比：" + StringUtil.Object2String(map.get("comment_price_performance_ratio")));
					serviceView.setText("服务：" + StringUtil.Object2String(map.get("comment_service")));
					tasteView.setText("口味：" + StringUtil.Object2String(map.get("comment_taste")));
					// Concatenated without Object2String, so a missing value shows as the text
					// null.
					envirementView.setText("环境：" + map.get("comment_environment"));
					shopDescription = StringUtil.Object2String(map.get("description"));
					String imageUrl = StringUtil.Object2String(map.get("pic"));
					Log.i("", "ShopDetailActivity--->imageUrl:" + imageUrl);
					// The cache key is the text after the last slash, for example "b.jpg" from
					// ".../a/b.jpg"; with no slash, lastIndexOf gives -1 and the whole string is
					// the key. On a miss the image downloads and the listener sets it only if both
					// view and bitmap are present.
					Bitmap bitmap = imageDownLoader.showCacheBitmap(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
					if (bitmap != null) {
						showImageView.setImageBitmap(bitmap);
					} else {
						imageDownLoader.downloadImage(imageUrl, new ImageDownLoader.onImageLoaderListener() {
							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								if (showImageView != null && bitmap != null) {
									showImageView.setImageBitmap(bitmap);
								}
							}
						});
					}
					token = StringUtil.Object2String(map.get("wy_token_open"));
					// The shop marks come from the same map; the header image then opens the large
					// picture from that map's "pic" field when tapped.
					getShopMark(map);
					showImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getLargeBitmap(map);
						}
					});

					addressView.setText(StringUtil.Object2String(map.get("address")));
					phoneView.setText(StringUtil.Object2String(map.get("mobile")));
					weidu = (String) map.get("lng");
					jingdu = (String) map.get("lat");

					// When tuangounum is "0" the row shows the no-group-buy text and is made
					// unclickable. This runs after onCreate set its click listener, which would
					// otherwise have made it clickable again.
					if ("0".equals(StringUtil.Object2String(map.get("tuangounum"))))
					{
						tvGroupNum.setText("暂时没有团购信息");
						layout.setClickable(false);
					}else
					{
						tvGroupNum.setText("查看商家" + StringUtil.Object2String(map.get("tuangounum")) + "团购信息");
					}
					// A nested map holding the comment count and the fields of a single comment.
					HashMap<String, String> mapContent =
							                                   (HashMap<String, String>) map.get("comment");
					String count = StringUtil.Object2String(mapContent.get("count"));
					commentCountView.setText(count);
					String username = StringUtil.Object2String(mapContent.get("username"));
					// Phone-number user names are masked, keeping the first three characters and
					// everything from index 7: "12345678901" becomes "123****8901".
					if (PhoneUtils.isPhoneNum(username)) {
						commentName.setText(username.substring(0, 3) + "****" + username.substring(7, username.length()));
					} else {
						commentName.setText(username);
					}
					// With a count of "0" the comment fields hold placeholders instead of server
					// text.
					if (!"0".equals(count)) {
						commentText.setText(StringUtil.Object2String(mapContent.get("comment_content")));
						String createtime = StringUtil.Object2String(mapContent.get("createtime"));
						commentTime.setText(createtime);
					} else {
						commentText.setText("暂时没有评论");
						commentTime.setText("");
					}
					// If either value is missing or not a number, both bars are set to 0, even if
					// the first parse already succeeded.
					try {
						totalRatingbar.setRating(Float.parseFloat((String) map.get("grade")));
						commentRatingbar.setRating(Float.parseFloat(mapContent.get("comment_type")));
					} catch (Exception e) {
						totalRatingbar.setRating(0);
						commentRatingbar.setRating(0);
					}

					// With no stored position, location updates start and their city callback
					// later posts 2000; otherwise 2000 is posted now to compute the distance from
					// the stored position.
					if (DE.getUserGpsX() == null || DE.getUserGpsX().length() < 1) {
						getCurrentLocation();
					} else {
						mHandler.sendEmptyMessage(2000);
					}

					break;
				case 3:   // 支付对话框
					// A reply priced for an amount other than the current text is dropped.
					if (msg.arg2 == 1 && !String.valueOf(itxfje.getText()).equals(msg.getData().getString("money"))) {
						break;
					}
					// The reply is kept for pay(), which sends its zk_money and need_kb.
					consumeMap = (Map<String, Object>) msg.obj;

					Log.d("", "FLAG conMap=" + consumeMap);

					// Html.fromHtml turns the font tag into coloured text; a missing gradename
					// leaves an empty coloured span.
					String hydjhtmlStr = "<font color=\"#ff6914\">" + (consumeMap.get("gradename") == null ? "" : consumeMap.get("gradename").toString()) + "</font>";

					String zkhtmlStr = "";
					// Saving is the typed amount minus zk_money, both parsed as ints: 100 typed
					// and 85 returned shows 15. A decimal such as "12.5" fails to parse and leaves
					// the saving text empty.
					try {
						int ys = Integer.parseInt("" + itxfje.getText());
						int zk = Integer.parseInt("" + String.valueOf(consumeMap.get("zk_money")));
						zkhtmlStr = "￥<font color=\"#ff6914\">" + (ys - zk) + "</font>元";
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					String zkStr = "";
					// The discount note is appended only when the zk value's text is not blank.
					if (!StringUtil.isBlank("" + String.valueOf(consumeMap.get("zk")))) {
						zkStr = String.format("(可享受本店%s折优惠)", "" + String.valueOf(consumeMap.get("zk")));
					}

					tvhydj.setText(Html.fromHtml(hydjhtmlStr + zkStr));

					// arg2 1 marks a quote the user asked for: it shows the payable amount and
					// switches the button to pay. The quote for "1" made when the dialog opens has
					// arg2 -1 and only fills the grade and coin counts.
					if (msg.arg2 == 1) {
						tvfkjr.setText("￥" + String.valueOf(consumeMap.get("zk_money")) + "元");
						isCalculated = true;
						tv_cal_pay_btn.setBackgroundResource(R.drawable.shoptype_dialog_pay_selector);
					} else {
						tv_cal_pay_btn.setBackgroundResource(R.drawable.shoptype_dialog_calculate_selector);
					}

					tvkyxkb.setText(String.valueOf(consumeMap.get("userkb")) + "个");
					tvkcxkb.setText(String.valueOf(consumeMap.get("need_kb")) + "个");
					tvjs.setText(Html.fromHtml(zkhtmlStr));
					break;
				case 2000:   // 计算通过gps获取到的距离
					// jingdu and weidu come from the detail reply, so this needs case 1 to have
					// run first.
					try {
						String slat = StringUtil.Object2String(jingdu);
						String slng = StringUtil.Object2String(weidu);
						double lat = Double.parseDouble(slat);
						double lng = Double.parseDouble(slng);

						String d = MapUtils.getDistance(lat, lng);

						// The distance text is treated as kilometres and scaled to metres: "1.25"
						// gives 1250.
						distanct = (int) (Float.parseFloat(d) * 1000); // 换算成米
						Log.d("", "FLAG  distance=" + distanct);
					} catch (Exception ex) {
						// Any missing or unparseable coordinate or distance leaves the distance
						// unknown.
						distanct = -1;
						ex.printStackTrace();
					}

					break;
				// Cases 4 and 5 act the same: close progress and toast the server's text. 4 comes
				// from a successful join; 5 from failed calls and from the share report.
				case 4:
					closeProgress();
					ToastManager.getInstance(ShopDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
					break;
				case 5:
					closeProgress();
					ToastManager.getInstance(ShopDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
					break;
				// Used when a quote or payment fails; it also dismisses baseDialog, which is then
				// the pay dialog.
				case 31:
					closeProgress();
					ToastManager.getInstance(ShopDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
					baseDialog.dismiss();
					break;
				// Payment saved: the message is fixed text rather than the server's reply, and the
				// pay dialog is closed.
				case 6:
					closeProgress();
					ToastManager.getInstance(ShopDetailActivity.this).showToast(StringUtil.Object2String("提交成功，请联系商家确认消费！"));
					baseDialog.dismiss();
					break;
			}
		}
	};

	/**
	 * Binds the page views. This must run before addListener and before any detail reply arrives,
	 * since case 1 writes into these fields. The bottom bar is hidden and the share button made
	 * visible here.
	 */
	private void setupView() {
		shopnameView = (TextView) findViewById(R.id.prodetail_shopname_tx);
		tvZuanDiscount = (TextView) findViewById(R.id.tv_shopdetail_zuanshi_discount);
		tvBoDiscount = (TextView) findViewById(R.id.tv_shopdetail_bojin_discount);
		tvJinDiscount = (TextView) findViewById(R.id.tv_shopdetail_jinka_discount);
		btn_pay = (ImageButton) findViewById(R.id.pay_btn);

		totalSaveView = (TextView) findViewById(R.id.prodetail_resave_tx);
		tasteView = (TextView) findViewById(R.id.prodetail_taste_tx);
		envirementView = (TextView) findViewById(R.id.prodetail_envirment_tx);

		showImageView = (ImageView) findViewById(R.id.prodetail_picture_img);
		addressView = (TextView) findViewById(R.id.prodetail_address_map_tx);

		phoneView = (TextView) findViewById(R.id.prodetail_phone_map_tx);
		commentCountView = (TextView) findViewById(R.id.prodetail_commet_count_tx);
		totalRatingbar = (RatingBar) findViewById(R.id.prodetail_rating_bar);
		serviceView = (TextView) findViewById(R.id.prodetail_service_tx);
		tvGroupNum = (TextView) findViewById(R.id.tv_shopdetail_tuangou);
		layout = (RelativeLayout) findViewById(R.id.prodetail_tuangou_layout);
		ivDicount =  (ImageView) findViewById(R.id.prodetail_hui_img);
		ivGroup =  (ImageView) findViewById(R.id.prodetail_tuan_img);
		ivSale =  (ImageView) findViewById(R.id.prodetail_cu_img);
		ivAuth =  (ImageView) findViewById(R.id.prodetail_ren_img);
		ivAgent  =  (ImageView) findViewById(R.id.prodetail_meng_img);

		commentName = (TextView) findViewById(R.id.tx_item_prodetail_comment_name);
		commentText = (TextView) findViewById(R.id.tx_item_comment_content);
		commentTime = (TextView) findViewById(R.id.tx_item_comment_createtime);
		commentRatingbar = (RatingBar) findViewById(R.id.rat_item_prodetail);
		orderBtn = (ImageButton) findViewById(R.id.prodetail_order_btn);
		businesBtn = (ImageButton) findViewById(R.id.prodetail_business_btn);
		comment_btn = (ImageButton) findViewById(R.id.comment_btn);
		btnJoinMember = (ImageButton) findViewById(R.id.shopdetail_follow_btn);
		share_btn = (ImageButton) findViewById(R.id.common_function_btn);
		share_btn.setVisibility(View.VISIBLE);
		linearLayout = (LinearLayout) findViewById(R.id.prodetail_bottom_layout);
		linearLayout.setVisibility(View.GONE);
		btnIntoWeiWZ = (Button) findViewById(R.id.btn_into_weiwangzhan);// 进入商家微网站
	}

	private void addListener() {
		addressView.setOnClickListener(clickListener);
		comment_btn.setOnClickListener(clickListener);
		btnJoinMember.setOnClickListener(clickListener);
		businesBtn.setOnClickListener(clickListener);
		orderBtn.setOnClickListener(clickListener);
		phoneView.setOnClickListener(clickListener);
		share_btn.setOnClickListener(clickListener);
		btnIntoWeiWZ.setOnClickListener(clickListener);
	}

	/**
	 * Order matters: companyId is read before the optional pay dialog, whose opening quote sends
	 * it, and getShopDetail runs last so every view exists when its reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prodetail);
		instance = this;
		mImageLoader = new ImageLoader(this);
		((TextView) findViewById(R.id.common_title_tx)).setText("商品详情");
		baseDialog = new CustomDialog(this);
		imageDownLoader = new ImageDownLoader(this);
		companyId = getIntent().getStringExtra("company_id");
		Log.i("ShopDetailActivity", "--->companyId:" + companyId);
		// A non-blank "fromZxing" extra opens the pay dialog as soon as the screen starts.
		if (!StringUtil.isBlank(getIntent().getStringExtra("fromZxing"))) {
			initDialogview();
		}

		setupView();
		// 外卖列表打开时不提供点餐
		if (!getIntent().getBooleanExtra("canOrder", true)) {
			orderBtn.setVisibility(View.GONE);
		}
		findViewById(R.id.prodetail_phone_map_layout).setOnClickListener(clickListener); // 拨打电话
		findViewById(R.id.prodetail_sellordetail_layout).setOnClickListener(clickListener); // 商家详情
		findViewById(R.id.prodetail_tuangou_layout).setOnClickListener(clickListener); // 团购
		addListener();

		findViewById(R.id.pay_btn).setOnClickListener(clickListener);
		findViewById(R.id.tx_prodetail_comment_more).setOnClickListener(clickListener);

		getShopDetail();
	}

	// 1.商家详情
	private void getShopDetail() {
		// Goes through the handler, like the replies, so the progress dialog is shown on the UI
		// thread.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", companyId);
		DE.serverCall("index/shopdetail", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, final int code, final String desc, Map<String, Object> request_params) {
				// Success posts the data as what 1; failure posts the server's description as what
				// 5, which closes progress and shows it.
				if (success) {
					Log.d("", "result detail=" + data);
					Message msg = Message.obtain(mHandler, 1, data);
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(mHandler, 5, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	// 3.获取当前地理位置
	public void getCurrentLocation() {
		// Latitude is stored as GPS X and longitude as GPS Y; GPS X is what case 1 checks to
		// decide whether a position is stored. The city callback posts 2000 so the distance is
		// computed again. Updates stop in onDestroy through remove().
		locationUtils = new LocationUtils(this, 1, new LocationUtils.Loclistener() {
			@Override
			public void onStatusUpdate(int slocationSuccess) {
			}

			@Override
			public void onLocationPonitUpdate(LocationPonit point) {
				DE.setUserGpsX(point.latitude);
				DE.setUserGpsY(point.longitude);
			}

			@Override
			public void onLocationCityUpdate(String City, String district) {
				Message msg = Message.obtain();
				msg.what = 2000;
				msg.obj = district;
				mHandler.sendMessage(msg);
			}
		});
	}

	// 5.分享店铺信息“初始化”
	private void initShareIntent(String type) {
		boolean found = false;
		// The second setType replaces the first, so the query is for text/plain share targets.
		Intent shareInt = new Intent(Intent.ACTION_SEND);
		shareInt.setType("text/*");
		shareInt.setType("text/plain");
		shareInt.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
		shareInt.putExtra(Intent.EXTRA_TEXT,
				"店名：" + shopnameView.getText() + "\n地址：" + addressView.getText() + "\n电话：" + phoneView.getText() + "\n更多详情：http://test.shop.example/");
		shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareInt, 0);
		// The first target whose lowercased package or activity name contains type gets the share,
		// with a prefixed text. If none matches, a toast shows; if the system lists no targets at
		// all, nothing happens.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type)) {
					shareInt.putExtra(Intent.EXTRA_TEXT,
							"来自：喜扣打折\n店名：" + shopnameView.getText() + "\n地址：" + addressView.getText() + "\n电话：" + phoneView.getText() + "\n更多详情：http://www.shop.example/");
					shareInt.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}

			if (!found) {
				Toast.makeText(this, "你还没有安装该应用哦", Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(shareInt);
		}
	}

	// 6.会员
	private void joinMember() {
		// companyId is sent under both companyid and company_id. Success posts what 4 and failure
		// what 5; both toast the server's description.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyid", companyId);
		params.put("company_id", companyId);
		DE.serverCall("user/joinmember", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, final int code, final String desc, Map<String, Object> request_params) {
				if (success) {
					Message msg = Message.obtain(mHandler, 4, desc);
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(mHandler, 5, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});

	}

	// 12.订单支付
	public void pay() {
		// The amount is checked again here because pay() is public and need not come through the
		// click path.
		if (StringUtil.isBlank(itxfje == null ? "" : itxfje.getText())) {
			ToastManager.getInstance(this).showToast(StringUtil.Object2String("请输入支付金额"));
			return;
		}
		// Sends the typed amount with the quoted payable amount and coin cost from consumeMap;
		// success posts what 6, failure what 31.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyid", companyId);
		params.put("money", itxfje == null ? "" : itxfje.getText());
		params.put("paymoneyval", consumeMap.get("zk_money"));
		params.put("costkb", consumeMap.get("need_kb"));
		DE.serverCall("user/saveuserpay", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, final int code, final String desc, Map<String, Object> request_params) {
				if (success) {

					Log.d("", "user/saveuserpay result detail=" + data);
					Message msg = Message.obtain(mHandler, 6, data);
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(mHandler, 31, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * Full-screen share dialog that closes on an outside touch; its four options route back
	 * through clickListener.
	 */
	public void initShareDialogview() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_choose_sharesoft_dialog, null);
		baseDialog.setDialogView(view);
		baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth(), display.getHeight());
		baseDialog.setDialgCancelOutSide(true);
		baseDialog.setCancelable(true);
		baseDialog.show();

		view.findViewById(R.id.tv_mm).setOnClickListener(clickListener);
		view.findViewById(R.id.tv_weibo).setOnClickListener(clickListener);
		view.findViewById(R.id.tv_message).setOnClickListener(clickListener);
		view.findViewById(R.id.tv_qq).setOnClickListener(clickListener);
	}

	/**
	 * Each call inflates a fresh pay dialog that an outside touch does not close and rebinds the
	 * dialog fields, so later handler messages write into this one.
	 */
	public void initDialogview() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_shop_detail_pay_dialog, null);
		baseDialog.setDialogView(view);
		baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth() - 15, display.getHeight());
		baseDialog.setDialgCancelOutSide(false);
		baseDialog.show();

		itxfje = (EditText) view.findViewById(R.id.shopdetail_pay_should);

		tvhydj = (TextView) view.findViewById(R.id.shopdetail_pay_hydj);
		tvfkjr = (TextView) view.findViewById(R.id.shopdetail_pay_fkjr);
		tvkyxkb = (TextView) view.findViewById(R.id.shopdetail_pay_kyxkb);
		tvkcxkb = (TextView) view.findViewById(R.id.shopdetail_pay_kcxkb);
		tvjs = (TextView) view.findViewById(R.id.shopdetail_pay_js);

		tv_cal_pay_btn = (Button) view.findViewById(R.id.shopdetail_pay_btn);
		tv_cal_pay_btn.setOnClickListener(clickListener);
		// The opening quote is for the amount "1" with isRealData -1, so case 3 fills grade and
		// coins without enabling pay.
		initPayDialogData("1", -1);

		// Any edit clears the payable amount and isCalculated, so a quote is never paid after the
		// text it was computed for has changed.
		itxfje.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
				if (tvfkjr != null) {
					tvfkjr.setText("￥0元");
				}

				isCalculated = false;
				tv_cal_pay_btn.setBackgroundResource(R.drawable.shoptype_dialog_calculate_selector);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}


	/**
	 * 订餐对话框: walk in now (到店) or book a time (预约), hall or private room, and the party size.
	 */
	public void initFoodOrderDialog() {
		// Opens with the current date and time prefilled; the time row shows only while the
		// booking option is checked.
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_food_order_secect_box, null);
		baseDialog.setDialogView(view);
		baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth() - 15, display.getHeight());
		baseDialog.setDialgCancelOutSide(true);
		baseDialog.show();

		etFoodPernum = (EditText) view.findViewById(R.id.et_food_order_pernum);
		etFoodDay = (EditText) view.findViewById(R.id.et_food_order_day);
		etFoodTime = (EditText) view.findViewById(R.id.et_food_order_time);
		rbFoodYuyue = (RadioButton) view.findViewById(R.id.rb_yuyue);
		rbFoodBox = (RadioButton) view.findViewById(R.id.rb_box);
		Date now = new Date();
		etFoodDay.setText(new SimpleDateFormat("yyyy-MM-dd").format(now));
		etFoodTime.setText(new SimpleDateFormat("HH:mm").format(now));
		final View timeLayout = view.findViewById(R.id.linear_daodianshijian);
		((RadioGroup) view.findViewById(R.id.rg_food_order_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				timeLayout.setVisibility(checkedId == R.id.rb_yuyue ? View.VISIBLE : View.GONE);
			}
		});
		view.findViewById(R.id.btn_food_order).setOnClickListener(clickListener);
	}

	/**
	 * Opens the menu with what the dialog asked. canwei is 1 for a private room and 2 for the
	 * hall (2 is what OrderFoodActivity assumes without it); eat_time is in unix seconds, now for a
	 * walk-in.
	 */
	private void orderFood() {
		String pernum = etFoodPernum.getText().toString().trim();
		// Accepts 1 to 999 with no leading zero: "12" passes, while "0", "012" and "1000" are
		// refused.
		if (!pernum.matches("[1-9]\\d{0,2}")) {
			ToastManager.getInstance(this).showToast("请输入就餐人数");
			return;
		}
		// A walk-in eats now, in unix seconds; only a booking replaces this value.
		long eatTime = System.currentTimeMillis() / 1000;
		if (rbFoodYuyue.isChecked()) {
			try {
				// Parsed in the device's time zone with the default lenient SimpleDateFormat, so a
				// field such as minute 75 rolls over instead of failing; text that does not match
				// the pattern at all shows the toast.
				eatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
						etFoodDay.getText().toString().trim() + " " + etFoodTime.getText().toString().trim()).getTime() / 1000;
			} catch (ParseException e) {
				ToastManager.getInstance(this).showToast("请输入正确的到店日期和时间");
				return;
			}
		}
		// Dismissed only after both checks pass, so an input error keeps the dialog open for
		// correction.
		baseDialog.dismiss();
		Intent intent = new Intent(ShopDetailActivity.this, OrderFoodActivity.class);
		intent.putExtra("id", companyId);
		intent.putExtra("name", shopnameView.getText().toString());
		intent.putExtra("canwei", rbFoodBox.isChecked() ? 1 : 2);
		intent.putExtra("day", etFoodDay.getText().toString().trim());
		intent.putExtra("time", etFoodTime.getText().toString().trim());
		intent.putExtra("pernum", pernum);
		intent.putExtra("address", addressView.getText().toString());
		intent.putExtra("eat_time", eatTime);
		intent.putExtra("phone", phoneView.getText().toString());
		startActivity(intent);
	}

	/**
	 * The request is asynchronous, so synchronized covers only building and sending it. price and
	 * isRealData travel with the reply in the bundle's "money" and arg2, which lets case 3 drop
	 * replies for an amount no longer in the field.
	 */
	public synchronized void initPayDialogData(final String price, final int isRealData) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyid", companyId);
		params.put("money", price);

		DE.serverCall("user/userpay", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, final int code, final String desc, Map<String, Object> request_params) {
				if (success) {
					Log.d("", "user/userpay result detail=" + data);
					Message msg = Message.obtain(mHandler, 3, data);
					msg.arg2 = isRealData;
					msg.getData().putString("money", price);
					mHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(mHandler, 31, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}


	/**
	 * 判断用户是否已经登录
	 */
	protected boolean checklogin() {
		// A blank stored password counts as logged out; the login screen opens and the caller's
		// action is skipped.
		if (StringUtil.isBlank(DE.getUserPassword())) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	// 选择地图
	public void chooseMap() {
		// Entries are added in order of preference and only the first is used; the default entry
		// is added every time, so the list is never empty. Example: with only the second app
		// installed, the first entry has id 2.
		mapList = new ArrayList<Map<String, String>>();
		if (PkgManager.isAvilible(this, "com.autonavi.minimap")) {
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("pkgName", "高德地图");
			map1.put("pkg", "com.autonavi.minimap");
			map1.put("id", 1 + "");
			mapList.add(map1);
		}
		if (PkgManager.isAvilible(this, "com.baidu.BaiduMap")) {
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("pkgName", "百度地图");
			map1.put("pkg", "com.baidu.BaiduMap");
			map1.put("id", 2 + "");
			mapList.add(map1);
		}
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("pkgName", "默认地图");
		map3.put("id", "" + 3);
		mapList.add(map3);
		Intent intent = new Intent();
		switch (Integer.parseInt(mapList.get(0).get("id"))) {
			case 1:
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication=xikou&poiname="
						+ addressView.getText() + "&lat=" + jingdu + "&lon=" + weidu + "&level=14&dev=0"));
				intent2.setPackage("com.autonavi.minimap");
				startActivity(intent2);
				break;
			case 2:
				try {
					intent = Intent.getIntent("intent://map/marker?location=" + jingdu + "," + weidu + "&title=商家的位置&content="
							+ addressView.getText()
							+ "&src=yourCompanyName|com.lanbetra#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case 3:
				intent.setClass(this, OverlayPointActivity.class);
				// jingdu (the reply's "lat") is passed as latitude and weidu as longitude.
				intent.putExtra("latitude", Double.parseDouble(jingdu));
				intent.putExtra("conmanyname", shopnameView.getText());
				intent.putExtra("longitude", Double.parseDouble(weidu));
				startActivity(intent);
				break;
			case 4:
				menuWindow.dismiss();
				break;
		}
	}

	/**
	 * 弹出大图
	 */
	public void getLargeBitmap(HashMap<String, Object> map) {
		DE.getUserCity();
		WindowManager manager = this.getWindowManager();
		Display display = manager.getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_shopdetail_large, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_shopdetail_img_largr);
		// The large dialog shows the same "pic" URL through mImageLoader and closes on a tap
		// anywhere on its view.
		mImageLoader.DisplayImage(map.get("pic").toString(), imageView, false);
		baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth(), display.getHeight() - 400);
		baseDialog.setDialogView(view);
		baseDialog.setDialgCancelOutSide(true);
		baseDialog.show();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseDialog.cancel();
				baseDialog.dismiss();
			}
		});
	}

	/**
	 * 自定义商家标示，值为1时显示对应标识.
	 * discount_mark(打折)
	 * group_mark(团购)
	 * sale_mark (特价)
	 * auth_mark(认证)
	 * lianmeng(联盟)
	 */
	public void getShopMark(HashMap<String, Object> map) {
		// The discount flag is read from the key "dicount_mark" as written. Each flag shows its
		// icon only when the text is non-empty and parses to the integer 1.
		String discount_mark = StringUtil.Object2String(map.get("dicount_mark"));
		Log.i("", "--->discount_mark:" + discount_mark);
		if (!(discount_mark == null || "".equals(discount_mark)) && Integer.parseInt(discount_mark) == 1) {
			ivDicount.setVisibility(View.VISIBLE);
		}
		String group_mark = StringUtil.Object2String(map.get("group_mark"));
		Log.i("", "--->group_mark:" + group_mark);
		if (!(group_mark == null || "".equals(group_mark)) && Integer.parseInt(group_mark) == 1) {
			ivGroup.setVisibility(View.VISIBLE);
		}
		String sale_mark = StringUtil.Object2String(map.get("sale_mark"));
		Log.i("", "--->sale_mark:" + sale_mark);
		if (!(sale_mark == null || "".equals(sale_mark)) && Integer.parseInt(sale_mark) == 1) {
			ivSale.setVisibility(View.VISIBLE);
		}
		String auth_mark = StringUtil.Object2String(map.get("auth_mark"));
		Log.i("", "--->auth_mark:" + auth_mark);
		if (!(auth_mark == null || "".equals(auth_mark)) && Integer.parseInt(auth_mark) == 1) {
			ivAuth.setVisibility(View.VISIBLE);
		}
		String lianmeng = StringUtil.Object2String(map.get("lianmeng"));
		Log.i("", "--->lianmeng:" + lianmeng);
		if (!(lianmeng == null || "".equals(lianmeng)) && Integer.parseInt(lianmeng) == 1) {
			ivAgent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Closes the progress dialog when leaving the screen, so it is not left showing over a
		// paused activity.
		this.closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();

		// locationUtils is set only if getCurrentLocation ran, which happens when no position was
		// stored.
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}

	/**
	 * Restricts the call to the first handler whose lowercased package or activity name contains
	 * "com.android" and throws if none matches; callPhone catches that. With no handler at all it
	 * does nothing.
	 */
	private void callSystemPhoneIntent(String phoneNumber) throws Exception {
		boolean found = false;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains("com.android")
						|| info.activityInfo.name.toLowerCase().contains("com.android")) {
					intent.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found)
				throw new Exception("没有找到系统本身的拨号器！");
			startActivity(intent);
		}
	}

	/**
	 * Same selection as callSystemPhoneIntent, for the smsto intent with the shop text; the throw
	 * is caught by the tv_message case.
	 */
	private void callSystemMMSIntent(String phoneNumber) throws Exception {
		boolean found = false;
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sms_body",
				"店名：" + shopnameView.getText() + "\n地址：" + addressView.getText() + "\n电话：" + phoneView.getText() + "\n更多详情：http://www.shop.example/");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains("com.android")
						|| info.activityInfo.name.toLowerCase().contains("com.android")) {
					found = true;
					intent.setPackage(info.activityInfo.packageName);
					break;
				}
			}

			if (!found)
				throw new Exception("没有找到系统本身的短信软件！");
			startActivity(intent);
		}
	}

	/**
	 * 拨打电话弹出窗口选择
	 *
	 */
	public void showCallPhoneDialog() {
		// Builds a new dialog on each call and rebinds tvCallPhoneNumber; the caller sets the
		// number after this returns, and tapping it calls callPhone.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_call_phone, null);
		dialog.setTitle("选择电话：");
		dialog.setView(layout);

		tvCallPhoneNumber = (TextView) layout.findViewById(R.id.tv_dialog_call_phone);

		tvCallPhoneNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callPhone();
			}
		});

		dialog.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void callPhone() {
		String phone_number2 = "";
		try {
			// Only the part before the first "/" is dialled: "1234567 / 7654321" gives "1234567".
			// If the system dialer is not found, the catch retries with a plain ACTION_CALL
			// intent.
			phone_number2 = tvCallPhoneNumber.getText().toString().split("/")[0].trim();
			callSystemPhoneIntent(phone_number2);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intentdd = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_number2));
			startActivity(intentdd);
		}
	}


	public void getXiKouBi() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", companyId);
		params.put("source", "store");
		// Reports a share of this store; on success the server's text is toasted through case 5,
		// and a failure stays silent.
		DE.serverCall("index/fxxk", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, final int code, final String desc, Map<String, Object> request_params) {
				if (success) {
					Log.i("", "--fxxk->request_params:" + request_params);
					Log.i("", "--fxxk->desc:" + desc);
					Message msg = Message.obtain(mHandler, 5, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
		// Closes the share dialog right away, without waiting for the report's reply.
		if (baseDialog != null) {
			baseDialog.dismiss();
		}

	}

}
