/*
 * Checks the logo dialog of HamiltonActivity under Robolectric. Each test taps the logo with a
 * down and up pair, reads the dialog that appears and answers it. A positive answer must start a
 * VIEW intent for the site URL string and leave the activity open. Back closes only the dialog,
 * and the negative answer finishes the activity.
 */
package jp.zenberen.android.TimePlayerWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The About screen: a tap on the logo asks whether to go to the official site. */
@RunWith(RobolectricTestRunner.class)
public class HamiltonActivityTest {
	private HamiltonActivity about;

	@Before
	public void setUp() {
		// setupActivity runs create, start and resume, so the logo is laid out and has a size
		// before any tap.
		about = Robolectric.setupActivity(HamiltonActivity.class);
	}

	private AlertDialog tapLogo() {
		View logo = about.findViewById(R.id.logo);
		int x = logo.getWidth() / 2, y = logo.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		about.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		about.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// The click reaches its listener through posted messages, so the looper is idled before
		// the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog could return a dialog from an earlier tap, but that one is
		// dismissed, so this check makes a tap that shows nothing fail.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void yesOpensTheOfficialSiteAndAboutStaysOpen() {
		AlertDialog dialog = tapLogo();
		assertEquals("Go to Official Site", shadowOf(dialog).getTitle());
		assertEquals(about.getString(R.string.disp_mes_officalsite), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler may post work, so the looper is idled before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse(about.getString(R.string.officalsite_url)), site.getData());
		assertFalse(about.isFinishing());
	}

	@Test
	public void noClosesAboutAndBackOnlyTheDialog() {
		AlertDialog dialog = tapLogo();
		// A full down and up pair is sent because a dialog acts on Back when the key is released.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(about.isFinishing());

		// A second tap gives a new dialog. Only its negative button finishes the activity, unlike
		// Back above.
		tapLogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(about.isFinishing());
	}
}
