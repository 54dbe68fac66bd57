/*
 * Runs TimePlayerWidget as the home screen and Android would. Tests place a widget, tick its alarm
 * so MyService draws, send layouts with ACTION_CONFIG, send minute ticks and remove widgets.
 * Results are read from the alarm shadow, from shared preferences where layouts sit under TPWL
 * keys, from pixels of the drawn hand and panel bitmaps, and from the widget's static fields.
 * Native graphics mode gives the hand bitmaps real pixels to test.
 */
package jp.zenberen.android.TimePlayerWidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's jobs, run as the home screen and Android run them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimePlayerWidgetTest {
	/**
	 * Must equal the action carried by the widget's alarm, since the scheduled pending intent is
	 * compared with it.
	 */
	private static final String ACTION_START_MY_ALARM = "jp.zenberen.android.TimePlayerWidget.ACTION_START_MY_ALARM";
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		// The widget keeps its state in statics, which outlive a test in Robolectric's sandbox.
		TimePlayerWidget.onservice = false;
		TimePlayerWidget.PanelLayouts.clear();
		app = RuntimeEnvironment.getApplication();
		alarms = HomeScreen.alarms();
		widgets = HomeScreen.widgets();
	}

	private int[] savedLayout(int id) {
		SharedPreferences prefs = app.getSharedPreferences(TimePlayerWidget.PREFS_NAME, 0);
		int[] layout = new int[9];
		for (int k = 0; k < 9; k++) {
			// Keys take the form TPWL, id, colon, index. For widget 3, index 0 is TPWL3:0. -1
			// marks a missing entry, so nine -1 values mean no saved layout.
			layout[k] = prefs.getInt("TPWL" + id + ":" + k, -1);
		}
		return layout;
	}

	private static Bitmap bitmapOf(View widget, int viewId) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(viewId)).getDrawable()).getBitmap();
	}

	/** A hand bitmap points at the given angle (clockwise from twelve) when its bar covers that side of the centre only. */
	private static void assertPointsAt(Bitmap hand, int degrees) {
		double a = Math.toRadians(degrees);
		// Screen y grows downward, hence the minus sign. At 0 degrees the drawn pixel must be 10
		// above the centre and the one 10 below must be clear. At 90 degrees the check moves 10 to
		// the right and 10 to the left.
		int dx = (int) Math.round(10 * Math.sin(a)), dy = (int) Math.round(-10 * Math.cos(a));
		int c = hand.getWidth() / 2;
		assertTrue("hand drawn at " + degrees, Color.alpha(hand.getPixel(c + dx, c + dy)) > 0);
		assertEquals("nothing opposite " + degrees, 0, Color.alpha(hand.getPixel(c - dx, c - dy)));
	}

	/** The hour hand's angle in a zone; every dial takes its minutes from the device's zone. */
	private static int hourAngle(String zone) {
		// An hour past 12 gives an angle over 360. For example, 22:40 gives 680, which sin and cos
		// treat the same as 320.
		return Calendar.getInstance(TimeZone.getTimeZone(zone)).get(Calendar.HOUR_OF_DAY) * 30
				+ Calendar.getInstance().get(Calendar.MINUTE) / 2;
	}

	@Test
	public void placingTheWidgetKeepsItsIdAndSetsAnAlarmAtTheNextWholeSecond() {
		long before = System.currentTimeMillis();
		int id = HomeScreen.placeWidget();

		assertArrayEquals(new int[] {id}, TimePlayerWidget.vappWidgetIds);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The trigger is a whole second after placement. The window allows the full second plus
		// one millisecond.
		assertEquals(0, alarm.triggerAtTime % 1000);
		assertTrue(alarm.triggerAtTime > before && alarm.triggerAtTime <= before + 1001);
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isBroadcast());
		assertEquals(ACTION_START_MY_ALARM, sent.getAction());
		assertEquals(TimePlayerWidget.class.getName(), sent.getComponent().getClassName());
	}

	@Test
	public void eachTickDrawsTheClocksSavesTheLayoutAndSetsTheNextAlarm() {
		int id = HomeScreen.placeWidget();
		HomeScreen.tick();

		// After the first tick, a widget with no layout is saved in the default order.
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, savedLayout(id));
		View widget = widgets.getViewFor(id);
		assertPointsAt(bitmapOf(widget, R.id.p3_h), hourAngle("Asia/Tokyo"));
		assertPointsAt(bitmapOf(widget, R.id.p5_h), hourAngle("Asia/Dubai"));
		assertPointsAt(bitmapOf(widget, R.id.p6_h), hourAngle(TimeZone.getDefault().getID()));
		assertPointsAt(bitmapOf(widget, R.id.p9_h), hourAngle("America/New_York"));
		assertPointsAt(bitmapOf(widget, R.id.p9_m), Calendar.getInstance().get(Calendar.MINUTE) * 6);
		assertNotNull(alarms.peekNextScheduledAlarm());
		// The tick must also have registered the widget's shared receiver for ACTION_TIME_TICK.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
				r -> r.broadcastReceiver == TimePlayerWidget.getIntentReceiver() && r.intentFilter.hasAction(Intent.ACTION_TIME_TICK)));

		Intent open = HomeScreen.tapWidget(id);
		assertEquals(TimePlayerActivity.class.getName(), open.getComponent().getClassName());
		// The tap's intent carries this widget's id, so the board knows which layout to show.
		assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	private static Intent config(int id, int... layout) {
		return new Intent(TimePlayerWidget.ACTION_CONFIG).putExtra("appWidgetIds", id).putExtra("TimePlayerLayout", layout);
	}

	@Test
	public void theMinuteTickSetsTheAlarmAgainOnlyWhileTheWidgetIsActive() {
		int id = HomeScreen.placeWidget();
		HomeScreen.tick();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the pending alarm means the only way a new one can appear is the minute tick.
		am.cancel(alarms.peekNextScheduledAlarm().operation);

		HomeScreen.broadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertNotNull(alarms.peekNextScheduledAlarm());

		HomeScreen.removeWidget(id);
		HomeScreen.broadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Once the widget is gone, the same minute tick schedules nothing.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aLayoutFromTheBoardRedrawsThatWidgetAndLaterTicksKeepIt() {
		int id = HomeScreen.placeWidget();
		int p1 = HomeScreen.colour(id, R.id.p1_bg), p9 = HomeScreen.colour(id, R.id.p9_bg);

		// This layout swaps panels 9 and 1.
		HomeScreen.broadcast(config(id, 9, 2, 3, 4, 5, 6, 7, 8, 1));
		View widget = widgets.getViewFor(id);
		assertEquals(p9, HomeScreen.colour(id, R.id.p1_bg));
		assertEquals(p1, HomeScreen.colour(id, R.id.p9_bg));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.p1_h).getVisibility());
		// The clock hands follow the panel that moved, so p1's hand shows and p9's minute hand
		// hides.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.p9_m).getVisibility());
		assertPointsAt(bitmapOf(widget, R.id.p1_h), hourAngle("America/New_York"));

		// The tick saves the layout received from the board and redraws with it, keeping the swap.
		HomeScreen.tick();
		assertArrayEquals(new int[] {9, 2, 3, 4, 5, 6, 7, 8, 1}, savedLayout(id));
		assertPointsAt(bitmapOf(widgets.getViewFor(id), R.id.p1_h), hourAngle("America/New_York"));
		// The widget as the home screen builds it anew from what the tick sent, e.g. after turning the phone.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(p9, HomeScreen.colour(id, R.id.p1_bg));
	}

	@Test
	public void removingTheWidgetDropsItsLayoutAndEndsTheChain() {
		int id = HomeScreen.placeWidget();
		ServiceController<TimePlayerWidget.MyService> service = HomeScreen.tick();

		HomeScreen.removeWidget(id);
		// Removal clears the saved layout, cancels the alarm, stops MyService and clears
		// onservice.
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1}, savedLayout(id));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(TimePlayerWidget.MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(TimePlayerWidget.onservice);

		// Destroying the service is what unregisters the shared time tick receiver.
		service.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(
				r -> r.broadcastReceiver == TimePlayerWidget.getIntentReceiver()));
	}

	@Test
	public void widgetsKeepTheirOwnLayouts() {
		int[] ids = widgets.createWidgets(TimePlayerWidget.class, R.layout.main, 2);
		// Only the first widget gets a layout. The second is left to the default.
		HomeScreen.broadcast(config(ids[0], 7, 8, 9, 1, 2, 3, 4, 5, 6));
		HomeScreen.tick();
		assertArrayEquals(new int[] {7, 8, 9, 1, 2, 3, 4, 5, 6}, savedLayout(ids[0]));
		// A widget with no layout yet takes the default order.
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, savedLayout(ids[1]));

		// Removing one of them drops its layout; the other's clocks go on ticking.
		HomeScreen.removeWidget(ids[1]);
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1}, savedLayout(ids[1]));
		// With one widget still placed, the service flag stays set and an alarm stays scheduled.
		assertTrue(TimePlayerWidget.onservice);
		assertNotNull(alarms.peekNextScheduledAlarm());
	}
}
