/*
 * Runs the app rather than checking it. It places the widget, fires its first alarm, draws the
 * widget at 220 dp square, opens the board from a tap, lets its clocks turn for a second, and
 * saves both views as PNG files. Native graphics mode makes drawing produce real pixels, and each
 * step prints a line to standard output.
 */
package jp.zenberen.android.TimePlayerWidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app on its host, Robolectric, as a user meets it: places the widget, lets its alarm tick,
 * taps it and opens the board, and writes pictures of both to target/. Run it with the README's
 * command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimePlayerHost {
	@Test
	public void run() throws IOException {
		int id = HomeScreen.placeWidget();
		System.out.println("Placed widget " + id + "; its alarm is set for " + HomeScreen.alarms().peekNextScheduledAlarm().triggerAtTime);
		HomeScreen.tick();
		System.out.println("The alarm fired and MyService drew the clocks");
		View widget = HomeScreen.widgets().getViewFor(id);
		float density = widget.getResources().getDisplayMetrics().density;
		// Without a measure and layout pass the view's size stays zero and createBitmap would
		// throw, so it is sized by hand. At density 2, 220 dp becomes 440 pixels.
		widget.measure(View.MeasureSpec.makeMeasureSpec((int) (220 * density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (220 * density), View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
		save(widget, "widget.png");

		Intent tap = HomeScreen.tapWidget(id);
		System.out.println("Tapped the widget: " + tap);
		// Real animations are turned on before the board is built, so the hands turn during the
		// idle below.
		ShadowView.setUseRealViewAnimations(true);
		TimePlayerActivity board = Robolectric.buildActivity(TimePlayerActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("The board opened and its clocks turned");
		save(board.getWindow().getDecorView(), "board.png");
	}

	private static void save(View view, String name) throws IOException {
		// The picture takes the view's laid out size, so the view must have been measured first.
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		// The path is relative to the working directory, and opening the stream fails if target
		// does not exist there.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
