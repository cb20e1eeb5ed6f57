/*
 * Robolectric tests of the referral screens, driven through the app's real activities against the
 * fake server that AppTestBase supplies. The first test walks from the personal centre into the
 * referral lists and checks the counts, the rows and the empty-tab panel. The second test reads
 * both QR images back with ZXing and checks the text each one encodes. The static avatar in
 * PersonalCenterActivity is shared state, so that test sets it and restores it.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.open;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PersonalMyRecommendActivityTest extends AppTestBase {

	/**
	 * Copies the ImageView's bitmap into an ARGB int array, one int per pixel, row by row, and
	 * feeds it through ZXing's luminance source, hybrid binarizer and QR reader to get the text
	 * back. A drawable that is not a BitmapDrawable fails the cast, and an image with no readable
	 * code makes decode throw, which fails the test.
	 */
	private static String decode(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void theUsersIReferredAreListedUnderTheirTabAndAnEmptyTabSaysSo() {
		login("13800000000", "123456");
		PersonalCenterActivity hub = PersonalCenterActivityTest.openFromHome().get();
		// The profile name is filled in only once the login data has loaded, so the test waits for
		// it before tapping the friends entry.
		waitFor(() -> text(hub, R.id.personal_name_tx).length() > 0);
		click(hub, R.id.linear_myFriends);
		// The referral screen is built from the intent the hub started, so it receives whatever
		// extras the hub attached.
		PersonalMyRecommendActivity mine = Robolectric.buildActivity(PersonalMyRecommendActivity.class,
				nextStarted(hub)).setup().get();
		assertEquals("我的客官(2)", text(mine, R.id.tv_keguan));
		assertEquals("我的小二(0)", text(mine, R.id.tv_xiaoer));
		ListView list = (ListView) mine.findViewById(R.id.morecomment_listview);
		// Rows arrive asynchronously, so the test waits for exactly two before reading them.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View first = rowView(list, (Map<?, ?>) list.getAdapter().getItem(0));
		assertEquals("阿兰", ((TextView) first.findViewById(R.id.tv_userName)).getText().toString());
		assertEquals("女", ((TextView) first.findViewById(R.id.tv_usersex)).getText().toString());
		assertEquals("吃货小王", ((Map<?, ?>) list.getAdapter().getItem(1)).get("username"));

		// The second tab has no entries, so the failure panel must show its hint while the refresh
		// layout is hidden.
		click(mine, R.id.linear_expend);
		waitFor(() -> text(mine, R.id.tv_showhintinfo).equals("您还没有小二！"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.linear_showFail).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.morecomment_refresh_layout).getVisibility());
	}

	@Test
	public void theRegisterQrCodeCarriesMyIdWithMyAvatarInItsMiddle() throws Exception {
		login("13800000000", "123456");
		Bitmap avatar = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(Color.RED);
		// The red 40x40 bitmap stands in the middle of the code; the test passes only if the code
		// still decodes with it there.
		PersonalCenterActivity.head_static = avatar;
		try {
			AboutUsQRcode codes = open(AboutUsQRcode.class);
			assertEquals("http://m.app.example/index.php/Public/register.shtml?uid=1",
					decode((ImageView) codes.findViewById(R.id.iv_regist)));
			assertEquals("http://m.app.example/download.html", decode((ImageView) codes.findViewById(R.id.iv_loadApp)));
		} finally {
			// Resetting the static field keeps the avatar from leaking into later tests.
			PersonalCenterActivity.head_static = null;
		}
	}
}
