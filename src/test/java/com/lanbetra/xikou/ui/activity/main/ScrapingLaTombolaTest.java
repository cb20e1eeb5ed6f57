/*
 * Opens the scratch-card hall and checks its title, and that both the card image view and its
 * cover image view show a bitmap.
 */
package com.lanbetra.xikou.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScrapingLaTombolaTest extends AppTestBase {

	private static void assertShowsPicture(ScrapingLaTombola hall, int id) {
		// The cast assumes the image view holds a BitmapDrawable. Any other drawable fails the
		// test with a ClassCastException, and a missing drawable fails it with a
		// NullPointerException.
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) hall.findViewById(id)).getDrawable();
		assertNotNull(picture.getBitmap());
	}

	@Test
	public void theHallShowsTheCardAndItsCover() {
		ScrapingLaTombola hall = Robolectric.buildActivity(ScrapingLaTombola.class).setup().get();
		assertEquals("刮刮奖大厅", text(hall, R.id.common_title_tx));
		assertShowsPicture(hall, R.id.img_guagua_back);
		assertShowsPicture(hall, R.id.img_guagua_before);
	}
}
