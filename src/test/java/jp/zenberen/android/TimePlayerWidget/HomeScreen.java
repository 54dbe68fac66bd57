/*
 * Test helpers that act as the launcher and the system around TimePlayerWidget, all through
 * Robolectric's shadow AppWidgetManager and AlarmManager of the one test application. placeWidget
 * creates a widget. tick fires the scheduled alarm and builds the MyService that the alarm's
 * broadcast asks for. tapWidget and colour read back the widget's views, and removeWidget imitates
 * deletion. Each helper that sends something idles the main looper, so receivers have run before
 * the caller asserts. tick needs a pending alarm, so it comes after placeWidget.
 */
package jp.zenberen.android.TimePlayerWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays the home screen's and the system's part around the widget, as Android would. */
final class HomeScreen {
	private HomeScreen() {
	}

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Places a widget; the home screen's update reaches onUpdate. */
	static int placeWidget() {
		return widgets().createWidget(TimePlayerWidget.class, R.layout.main);
	}

	/** Fires the pending alarm, then creates MyService for the start request that follows. */
	static ServiceController<TimePlayerWidget.MyService> tick() {
		// Fires the earliest scheduled alarm, which delivers the widget's own pending broadcast.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records a started service and does not run it, so the request is read
		// here and the service is built below from the same intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails with the intent itself if the broadcast started nothing or started another
		// component.
		if (start == null || !TimePlayerWidget.MyService.class.getName().equals(start.getComponent().getClassName())) {
			throw new AssertionError("the alarm started no MyService: " + start);
		}
		// Start id 1 and flags 0 match a first plain start request.
		return Robolectric.buildService(TimePlayerWidget.MyService.class, start).create().startCommand(0, 1);
	}

	/** Taps the widget's Button01 and returns the intent that the tap starts. */
	static Intent tapWidget(int id) {
		// The click fires the pending intent set on Button01, which Robolectric records as a
		// started activity instead of launching it.
		widgets().getViewFor(id).findViewById(R.id.Button01).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The colour that a picture of the widget shows, e.g. a cell's panel. */
	static int colour(int id, int viewId) {
		ImageView v = (ImageView) widgets().getViewFor(id).findViewById(viewId);
		// A single pixel at (30, 30) stands for the picture, so the bitmap must be wider and
		// taller than 30 pixels or getPixel throws.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(30, 30);
	}

	/** Removes a widget as Android does: drops its id, then sends APPWIDGET_DELETED. */
	static void removeWidget(int id) {
		// Robolectric's AppWidgetManager has no delete, so its table of placed widgets is edited.
		Map<Integer, ?> placed = ReflectionHelpers.getField(widgets(), "widgetInfos");
		// The id goes first, so the receiver handling the broadcast no longer finds this widget
		// among those placed.
		placed.remove(id);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(RuntimeEnvironment.getApplication(), TimePlayerWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	static void broadcast(Intent intent) {
		// sendBroadcast only queues delivery, and the idle runs the receivers before returning.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
