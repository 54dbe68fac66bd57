/*
 * Drives TimePlayerActivity, the board, under Robolectric by dispatching touch events to its
 * window, then reads view positions and its clockarray, panelarray and lock_flag fields. Expected
 * positions come from cell(), which scales the grid offsets by display density. Some tests first
 * run the widget through HomeScreen, so the board opens from a real widget tap. Those tests check
 * that a saved layout reaches the board and that closing the board sends its layout back. setUp
 * clears the widget's statics because they survive from test to test in the sandbox.
 */
package jp.zenberen.android.TimePlayerWidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/** The board's jobs, driven through the activity's window as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class TimePlayerActivityTest {
	private ActivityController<TimePlayerActivity> controller;
	private TimePlayerActivity board;

	@Before
	public void setUp() {
		TimePlayerWidget.onservice = false;
		TimePlayerWidget.PanelLayouts.clear();
		// Turns on real animations so the hands' rotations run as on a device while the looper
		// idles, and degrees() can read them.
		ShadowView.setUseRealViewAnimations(true);
	}

	private TimePlayerActivity open(Intent intent) {
		// The controller is kept so a test can later pause, stop and destroy the board.
		controller = Robolectric.buildActivity(TimePlayerActivity.class, intent).setup();
		board = controller.get();
		idle();
		return board;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are window coordinates, matching what centre() returns.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		board.dispatchTouchEvent(event);
		// obtain takes events from a shared pool, so each one is handed back after dispatch.
		event.recycle();
		// Idling after every event lets the handlers posted by one touch run before the next touch
		// arrives.
		idle();
	}

	private int[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
	}

	private void tap(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
	}

	private void drag(int viewId, int dx, int dy) {
		int[] c = centre(board.findViewById(viewId));
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// The move is split in two so the panel sees an in-between position, as a real finger
		// would give.
		touch(MotionEvent.ACTION_MOVE, c[0] + dx / 2, c[1] + dy / 2);
		touch(MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
		touch(MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
	}

	private int[] at(int viewId) {
		View v = board.findViewById(viewId);
		// Left and top are relative to the parent, which is the frame that cell() computes in.
		return new int[] {v.getLeft(), v.getTop()};
	}

	/** Where cell (row, column) of the grid starts, as the layout file places it. */
	private int[] cell(int row, int column) {
		float d = board.getResources().getDisplayMetrics().density;
		// At density 2, cell(1, 2) gives ((13 + 138) * 2, (38 + 69) * 2), which is (302, 214).
		return new int[] {(int) ((13 + 69 * column) * d), (int) ((38 + 69 * row) * d)};
	}

	private int cellSize() {
		// Every cell is taken to be as wide as the hamilton panel.
		return board.findViewById(R.id.hamilton).getWidth();
	}

	private TimePlayerActivity openUnlocked() {
		open(new Intent());
		// The board opens locked, and one tap on the lock view unlocks it.
		tap(board.findViewById(R.id.lock));
		return board;
	}

	@Test
	public void openedFromTheWidgetTheBoardPlacesThatWidgetsLayout() {
		int id = HomeScreen.placeWidget();
		HomeScreen.broadcast(new Intent(TimePlayerWidget.ACTION_CONFIG).putExtra("appWidgetIds", id)
				.putExtra("TimePlayerLayout", new int[] {9, 2, 3, 4, 5, 6, 7, 8, 1}));
		// The tick saves the layout for this widget before the tap opens the board with its id.
		HomeScreen.tick();
		open(HomeScreen.tapWidget(id));

		// The nine values fill clockarray row by row, so 9 takes cell (0, 0) and 1 takes cell (2,
		// 2).
		assertArrayEquals(new int[][] {{9, 2, 3}, {4, 5, 6}, {7, 8, 1}}, board.clockarray);
		assertArrayEquals(cell(0, 0), at(R.id.newyork_clock));
		assertArrayEquals(cell(2, 2), at(R.id.hamilton));
		assertArrayEquals(cell(0, 1), at(R.id.dubai));
	}

	@Test
	public void withNoSavedLayoutTheBoardKeepsTheDefaultOrder() {
		// Opened with no extras, or for a widget that has saved no layout yet.
		for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("appWidgetId", 5)}) {
			open(intent);
			for (int k = 1; k <= 9; k++) {
				// Panel k sits in row (k - 1) / 3 and column (k - 1) % 3. For example, panel 7
				// goes to cell (2, 0).
				assertArrayEquals("panel " + k, cell((k - 1) / 3, (k - 1) % 3), at(board.panelarray[k]));
			}
		}
	}

	@Test
	public void eachSecondTheHandsTurnToTheirZonesTime() {
		open(new Intent());
		// One second of idling lets the per-second update turn the hands at least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Calendar here = Calendar.getInstance();
		int min = here.get(Calendar.MINUTE);
		// Hours count 30 degrees and minutes half a degree each, always with minutes from the
		// device's zone. For example, 22:40 gives 660 + 20 = 680, which is more than a full turn.
		assertEquals(hour("Asia/Tokyo") * 30 + min / 2, degrees(R.id.tokyo_clock_h));
		assertEquals(hour("Asia/Dubai") * 30 + min / 2, degrees(R.id.dubai_clock_h));
		assertEquals(here.get(Calendar.HOUR_OF_DAY) * 30 + min / 2, degrees(R.id.hamilton_clock_h));
		assertEquals(hour("America/New_York") * 30 + min / 2, degrees(R.id.newyork_clock_h));
		// The minute hand counts 6 degrees a minute plus one for every 10 seconds. For example, 24
		// minutes and 35 seconds gives 144 + 3 = 147.
		assertEquals(min * 6 + here.get(Calendar.SECOND) / 10, degrees(R.id.newyork_clock_m));
	}

	private static int hour(String zone) {
		return Calendar.getInstance(TimeZone.getTimeZone(zone)).get(Calendar.HOUR_OF_DAY);
	}

	private int degrees(int handId) {
		RotateAnimation turn = (RotateAnimation) board.findViewById(handId).getAnimation();
		// mToDegrees is the animation's private end angle, read by reflection. The cast to int
		// drops any fraction.
		return (int) (float) ReflectionHelpers.<Float>getField(turn, "mToDegrees");
	}

	@Test
	public void unlockedAPanelNextToTheEmptyCellSlidesIntoIt() {
		open(new Intent());
		View lock = board.findViewById(R.id.lock);
		tap(lock);
		assertFalse(board.lock_flag);
		assertEquals(View.INVISIBLE, lock.getVisibility());

		// Dragged sideways and past the empty cell below, panel 4 moves down by one cell only.
		int[] c = centre(board.findViewById(R.id.tokyo));
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// The finger moves two cells down and 30 pixels across, yet while it is still down the
		// panel has gone one cell only and kept its column.
		touch(MotionEvent.ACTION_MOVE, c[0] + 30, c[1] + 2 * cellSize());
		assertArrayEquals(cell(2, 0), at(R.id.tokyo));
		touch(MotionEvent.ACTION_UP, c[0] + 30, c[1] + 2 * cellSize());

		// Panels 4 and 7 trade places in clockarray, and the lock view takes the cell that the
		// panel left.
		assertArrayEquals(new int[][] {{1, 2, 3}, {7, 5, 6}, {4, 8, 9}}, board.clockarray);
		assertArrayEquals(cell(2, 0), at(R.id.tokyo));
		assertArrayEquals(cell(1, 0), at(R.id.lock));
	}

	@Test
	public void eachDirectionLandsAtHalfACell() {
		openUnlocked();
		// Exactly half a cell is enough to move a panel, and the next test shows that one pixel
		// less sends it back.
		int half = cellSize() / 2;
		drag(R.id.tokyo, 0, half);
		assertArrayEquals(new int[][] {{1, 2, 3}, {7, 5, 6}, {4, 8, 9}}, board.clockarray);
		drag(R.id.tokyo, 0, -half);
		assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, board.clockarray);
		drag(R.id.newyork, -half, 0);
		assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {8, 7, 9}}, board.clockarray);
		drag(R.id.newyork, half, 0);
		assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, board.clockarray);
		assertArrayEquals(cell(2, 1), at(R.id.newyork));
		assertArrayEquals(cell(2, 0), at(R.id.lock));
	}

	@Test
	public void panelsThatMayNotMoveStayInTheirCells() {
		open(new Intent());
		// While locked, even a full cell's drag leaves the panel where it was.
		drag(R.id.tokyo, 0, cellSize());
		assertArrayEquals(cell(1, 0), at(R.id.tokyo));

		tap(board.findViewById(R.id.lock));
		// Under half a cell the panel goes back.
		drag(R.id.tokyo, 0, cellSize() / 2 - 1);
		assertArrayEquals(cell(1, 0), at(R.id.tokyo));
		// A panel not next to the empty cell does not move.
		drag(R.id.dubai_clock, 0, cellSize());
		assertArrayEquals(cell(1, 1), at(R.id.dubai_clock));
		assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, board.clockarray);
	}

	@Test
	public void theMenuClosesLocksAndOpensAbout() {
		openUnlocked();
		// No options menu exists until the background is tapped.
		assertNull(shadowOf(board).getOptionsMenu());
		// The board's background, below the grid and the logo.
		View base = board.findViewById(R.id.Base);
		touch(MotionEvent.ACTION_DOWN, base.getWidth() - 5, base.getHeight() - 5);
		touch(MotionEvent.ACTION_UP, base.getWidth() - 5, base.getHeight() - 5);
		Menu menu = shadowOf(board).getOptionsMenu();
		assertEquals("CLOSE", menu.findItem(Menu.FIRST).getTitle());
		assertEquals("LOCK", menu.findItem(Menu.FIRST + 1).getTitle());
		assertEquals("ABOUT", menu.findItem(Menu.FIRST + 2).getTitle());

		// Menu.FIRST + 1 is the LOCK item, which locks the board again and shows the lock view.
		menu.performIdentifierAction(Menu.FIRST + 1, 0);
		assertTrue(board.lock_flag);
		assertEquals(View.VISIBLE, board.findViewById(R.id.lock).getVisibility());

		menu.performIdentifierAction(Menu.FIRST + 2, 0);
		assertEquals(HamiltonActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity consumes each recorded start, so this check sees only the start
		// made by the logo tap.
		tap(board.findViewById(R.id.logo2s));
		assertEquals(HamiltonActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

		menu.performIdentifierAction(Menu.FIRST, 0);
		assertTrue(board.isFinishing());
	}

	@Test
	public void closingTheBoardSendsItsLayoutToTheWidget() {
		int id = HomeScreen.placeWidget();
		HomeScreen.tick();
		// Colours are read before the board opens, so swapped panels can be matched by colour
		// afterwards.
		int p4 = HomeScreen.colour(id, R.id.p4_bg), p5 = HomeScreen.colour(id, R.id.p5_bg), p7 = HomeScreen.colour(id, R.id.p7_bg);
		open(HomeScreen.tapWidget(id));
		tap(board.findViewById(R.id.lock));
		drag(R.id.tokyo, 0, cellSize());
		// Closing runs through destroy, and the idle delivers what the board sends to the widget.
		controller.pause().stop().destroy();
		idle();
		// Panels 4 and 7 swapped on the board, so the widget's p4 now shows p7's former colour and
		// p7 shows p4's.
		assertEquals(p7, HomeScreen.colour(id, R.id.p4_bg));
		assertEquals(p4, HomeScreen.colour(id, R.id.p7_bg));

		// A second visit sends its own layout, not the first one again.
		HomeScreen.tick();
		open(HomeScreen.tapWidget(id));
		tap(board.findViewById(R.id.lock));
		// The board opens with 7 at cell (1, 0), and dubai (panel 5) slides left into the empty
		// cell there. The widget's p4 should then show p5's colour, and p5 should show p7's.
		drag(R.id.dubai_clock, -cellSize(), 0);
		controller.pause().stop().destroy();
		idle();
		assertEquals(p5, HomeScreen.colour(id, R.id.p4_bg));
		assertEquals(p7, HomeScreen.colour(id, R.id.p5_bg));
	}
}
