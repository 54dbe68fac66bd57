/*
 * Draws a home-screen widget whose grid of nine panels can show analog clock hands for Tokyo,
 * Dubai, the device's own zone or New York, and keeps those hands moving. onUpdate sets the shared
 * onservice flag and arms a one-shot alarm for the next whole second. Each alarm broadcast starts
 * MyService and re-arms itself, so the service's onStart redraws every placed widget about once a
 * second. A config broadcast stores a widget's grid in the static PanelLayouts map and draws it at
 * once; the service reads that map on later ticks and writes each grid to shared preferences.
 * Removing the last widget cancels the alarm, stops the service and clears onservice, which lets
 * the service drop its minute-tick receiver.
 */
package jp.zenberen.android.TimePlayerWidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Define a simple widget
 */
public class TimePlayerWidget extends AppWidgetProvider {
	
    public static final String URI_SCHEME = "timeplayer_widget";
    /**
     * Shared-preferences file holding each widget's grid under keys "TPWL<id>:<k>".
     */
    public static final String PREFS_NAME = "TimePlayerWidgetPrefs";
	/**
	 * Broadcast action carrying a widget id and a nine-entry "TimePlayerLayout" array; onReceive
	 * stores that grid and draws it.
	 */
	public static final String ACTION_CONFIG = "jp.zenberen.android.TimePlayerWidget.ACTION_CONFIG";

	/**
	 * Action of the self-rescheduling one-second alarm. setAlarm2 and onDeleted build it with the
	 * same component, action and request code 0, so their PendingIntents match.
	 */
	private static final String ACTION_START_MY_ALARM = "jp.zenberen.android.TimePlayerWidget.ACTION_START_MY_ALARM";
	// WidgetIds
	public static int[] vappWidgetIds;
	/**
	 * Set by onUpdate and cleared by onDeleted when no widget remains. The alarm and tick
	 * receivers re-arm only while it is true, and MyService.onDestroy reads it to decide whether
	 * to unregister the tick receiver.
	 */
	static public boolean onservice = false;

	/**
	 * Maps a widget id (boxed Integer) to a PanelLayout whose pl holds the 3x3 grid of panel
	 * kinds. It lives only in process memory; setPanelLayout fills it and MyService reads it.
	 */
	public static Hashtable PanelLayouts = new Hashtable();
	
	
	/* 画面デバッグ用パネルのID配列 */
	public static int[] wpanelarray_h = new int[10];
	/**
	 * Like wpanelarray_h, the _m and _bg arrays are indexed by slot number 1 to 9, with index 0
	 * left at zero. wpanelarray_bgres is indexed instead by panel kind and gives that kind's
	 * background picture.
	 */
	public static int[] wpanelarray_m = new int[10];
	public static int[] wpanelarray_bg = new int[10];
	public static int[] wpanelarray_bgres = new int[10];

	public static int deleteWidgetId = 0;

	public Activity acx = new Activity();

	static {
		wpanelarray_h[1] = R.id.p1_h;
		wpanelarray_h[2] = R.id.p2_h;
		wpanelarray_h[3] = R.id.p3_h;
		wpanelarray_h[4] = R.id.p4_h;
		wpanelarray_h[5] = R.id.p5_h;
		wpanelarray_h[6] = R.id.p6_h;
		wpanelarray_h[7] = R.id.p7_h;
		wpanelarray_h[8] = R.id.p8_h;
		wpanelarray_h[9] = R.id.p9_h;

        wpanelarray_m[1] = R.id.p1_m;
        wpanelarray_m[2] = R.id.p2_m;
        wpanelarray_m[3] = R.id.p3_m;
        wpanelarray_m[4] = R.id.p4_m;
        wpanelarray_m[5] = R.id.p5_m;
        wpanelarray_m[6] = R.id.p6_m;
        wpanelarray_m[7] = R.id.p7_m;
        wpanelarray_m[8] = R.id.p8_m;
        wpanelarray_m[9] = R.id.p9_m;

        wpanelarray_bg[1] = R.id.p1_bg;
        wpanelarray_bg[2] = R.id.p2_bg;
        wpanelarray_bg[3] = R.id.p3_bg;
        wpanelarray_bg[4] = R.id.p4_bg;
        wpanelarray_bg[5] = R.id.p5_bg;
        wpanelarray_bg[6] = R.id.p6_bg;
        wpanelarray_bg[7] = R.id.p7_bg;
        wpanelarray_bg[8] = R.id.p8_bg;
        wpanelarray_bg[9] = R.id.p9_bg;

        wpanelarray_bgres[1] = R.drawable.tp_a_p1;
        wpanelarray_bgres[2] = R.drawable.tp_a_p2;
        wpanelarray_bgres[3] = R.drawable.tp_a_p3_bg;
        wpanelarray_bgres[4] = R.drawable.tp_a_p4;
        wpanelarray_bgres[5] = R.drawable.tp_a_p5_bg;
        wpanelarray_bgres[6] = R.drawable.tp_a_p6_bg;
        wpanelarray_bgres[7] = R.drawable.tp_a_p7;
        wpanelarray_bgres[8] = R.drawable.tp_a_p8;
        wpanelarray_bgres[9] = R.drawable.tp_a_p9_bg;
	}
	
	// デバッグ用パネルパラメータ終わり

	/**
	 * @category WidgetProvider
	 *
	 * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

	}

	/**
	 * @category WidgetProvider
	 *
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int	appWidgetId : appWidgetIds) {
			// 引数のappWidgetIdに対応するウィジットのWidgetIdが渡されてくる。
			Log.v("wrass", "onDelete!:" + appWidgetId);
			SharedPreferences widgetLayout = 
				context.getSharedPreferences(
						PREFS_NAME, Activity.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = widgetLayout.edit();

			for(int k = 0; k < 9; k++)
			{
				// The key is "TPWL<id>:<k>", k from 0 to 8, matching the nine keys MyService writes.
				String save_appWidget = "TPWL" + appWidgetId + ":" + k;
				prefsEditor.remove(save_appWidget);
			}
			prefsEditor.commit();
		}
		
		// Widgets still placed; the system drops the deleted ones before this call.
		int count = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TimePlayerWidget.class)).length;
		// Runs only when no widget remains. It stops the alarm chain and the service and clears
		// onservice.
		if(count == 0)
		{	 
			Log.v("wrass", "del!");
		    // Must match the intent in setAlarm2 so that the PendingIntent below refers to the
		    // pending alarm.
		    Intent intent = new Intent(context, TimePlayerWidget.class);
		    intent.setAction(ACTION_START_MY_ALARM);
	
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	
	        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        // 直ぐにアラームはOFF 
	        long now = System.currentTimeMillis() + 1L;
	        // The set replaces any pending alarm for this PendingIntent, and the cancel that
	        // follows removes it, so no ACTION_START_MY_ALARM broadcast stays queued.
	        long checktime = now + interval2 - (now % interval2); 		
	        am.set(AlarmManager.RTC, checktime, pendingIntent);
	        	
	        am.cancel(pendingIntent);

			{		
				// MyService.onDestroy unregisters the tick receiver only when onservice is false,
				// and this block clears it.
				Intent intent_s = new Intent(context, MyService.class);
				context.stopService(intent_s);
				onservice = false;
			}

		}
		super.onDeleted(context, appWidgetIds);
	}
	
	// タイマーのインターバル 1000ms
	private static final long interval2 = 1000L;
	    
	/**
	 * Arms one RTC alarm, without wake-up, that broadcasts ACTION_START_MY_ALARM back to this
	 * provider. The PendingIntent is equal on every call, so a new call replaces the pending alarm
	 * instead of adding a second one.
	 */
	private static void setAlarm2(Context context)
	{
		Intent intent = new Intent(context, TimePlayerWidget.class);
		intent.setAction(ACTION_START_MY_ALARM);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
        long now = System.currentTimeMillis() + 1L;
        // Rounds up to the next multiple of interval2. Example: currentTimeMillis 12,345,678 gives
        // now 12,345,679, now % 1000 = 679, checktime 12,346,000. A clock exactly on a second,
        // 12,346,000, yields 12,347,000, not the present instant.
        long checktime = now + interval2 - (now % interval2);
        
        am.set(AlarmManager.RTC, checktime, pendingIntent);
    }
	
	/**
	 * @category WidgetProvider
	 *
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(
			Context 		context,
			AppWidgetManager	appWidgetManager,
			int[] 		appWidgetIds
			)
	{
	    // MyService.onStart overwrites this with every placed id, so until then it holds only this
	    // call's ids.
	    vappWidgetIds = appWidgetIds;
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;
		for(int		i = 0; i < N; i++ )
		{
			int 		appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

		// Must be true before the first alarm fires, because onReceive re-arms only while it
		// holds.
		onservice = true;
		
		// Starts the chain: alarm, then onReceive, then startService and setAlarm2 again.
		setAlarm2(context);
		
	}

	void updateAppWidget(
			Context 		context,
			AppWidgetManager	appWidgetManager,
			int 		appWidgetId
			)
	{
		RemoteViews	views = new RemoteViews(context.getPackageName(), R.layout.main);
	}

	/**
	 * Handles two custom actions on top of the standard widget broadcasts, which super dispatches
	 * to onUpdate and onDeleted. getAction() is dereferenced directly, so every intent reaching
	 * here must carry an action.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		// アクションチェック
		if(intent.getAction().equals(ACTION_CONFIG)){

			int set_tp_layout[][] =  new int[3][3];
			// The id is read as a single int from EXTRA_APPWIDGET_IDS. When no int is there, the
			// default INVALID_APPWIDGET_ID is stored and drawn to.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// Holds nine panel kinds in row-major order; a null or shorter array makes the loops
			// below throw. Each value later indexes wpanelarray_bgres, so it must lie in 0 to 9.
			int sd_tp_layout1[] = intent.getIntArrayExtra("TimePlayerLayout");
			
			for(int i = 0; i < 3; i++)
			{
				for(int	j = 0; j < 3; j++)
				{
					// Row-major unpacking: row 1, column 2 reads entry 5, which is slot 6.
					set_tp_layout[i][j] = sd_tp_layout1[3 * i + j];
				}
			}
			
			// Stored so MyService keeps drawing this grid on later ticks.
			setPanelLayout(appWidgetId, set_tp_layout);

			// Minute and second come from the device clock and are used for every zone. Only the
			// hour is read per zone; Date.getHours gives the device-zone hour used by kind 6.
			Date 		now24 = new Date();
			int 		hour = now24.getHours( );
			int 		min = now24.getMinutes( );
			int 		sec = now24.getSeconds( );	

			TimeZone 		tz = TimeZone.getTimeZone("Asia/Tokyo");
			int tokyo_hour = 0;
			int dubai_hour = 0;
			int newyork_hour = 0;
			
			
			/*
			 * 3,5,6,9のみの対応
			 */
			
			Calendar tokyo_c = new GregorianCalendar(tz);
			tokyo_hour = tokyo_c.get(Calendar.HOUR_OF_DAY);	
			
			tz = TimeZone.getTimeZone("Asia/Dubai");
			Calendar dubai_c  = new GregorianCalendar(tz);
			dubai_hour = dubai_c.get(Calendar.HOUR_OF_DAY);		
			
			tz = TimeZone.getTimeZone("America/New_York");
			Calendar newyork_c = new GregorianCalendar(tz);
			newyork_hour = newyork_c.get(Calendar.HOUR_OF_DAY);		

			
			RemoteViews	views = new RemoteViews(context.getPackageName(), R.layout.main);

			
			// pp is the 0-based grid position, pp + 1 is the slot whose view ids are used, and
			// sd_tp_layout1[pp] is the kind shown there.
			for(int pp = 0; pp < 9; pp++)
			{
				// Kinds 3, 5, 6 and 9 show hands for Tokyo, Dubai, the device zone and New York;
				// any other kind hides both hands.
				if(sd_tp_layout1[pp] == 3)
				{
						views.setInt(wpanelarray_h[pp + 1],
							"setVisibility", View.VISIBLE);		
						views.setInt(wpanelarray_m[pp + 1],
							"setVisibility", View.VISIBLE);							
	
		            	// Hour hand angle is hour * 30 + min / 2. Example: 14:40 gives 420 + 20 =
		            	// 440 degrees. The minute angle is min * 6 + sec / 10, one degree every ten
		            	// seconds.
		            	views.setImageViewBitmap(wpanelarray_h[pp + 1],getRotatedBitmap(context, tokyo_hour * 30 + min/2, R.drawable.tp_a_p3_h));
			            views.setImageViewBitmap(wpanelarray_m[pp + 1],getRotatedBitmap(context, min * 6 + sec/10, R.drawable.tp_a_p3_m));			            
				}
				else if(sd_tp_layout1[pp] == 5)
				{
					views.setInt(wpanelarray_h[pp + 1],
						"setVisibility", View.VISIBLE);		
					views.setInt(wpanelarray_m[pp + 1],
						"setVisibility", View.VISIBLE);							


	            	// The hour angle can pass 360, up to 23 * 30 + 29 = 719 at 23:59. The canvas
	            	// rotation puts it at the same dial position as 359.
	            	views.setImageViewBitmap(wpanelarray_h[pp + 1],getRotatedBitmap(context, dubai_hour * 30 + min/2, R.drawable.tp_a_p5_h));
		            views.setImageViewBitmap(wpanelarray_m[pp + 1],getRotatedBitmap(context, min * 6 + sec/10, R.drawable.tp_a_p5_m));			            
				}			
				else if(sd_tp_layout1[pp] == 6)
				{
					views.setInt(wpanelarray_h[pp + 1],
							"setVisibility", View.VISIBLE);		
						views.setInt(wpanelarray_m[pp + 1],
							"setVisibility", View.VISIBLE);							

		            views.setImageViewBitmap(wpanelarray_h[pp + 1],getRotatedBitmap(context, hour * 30 + min/2, R.drawable.tp_a_p6_h));
			        views.setImageViewBitmap(wpanelarray_m[pp + 1],getRotatedBitmap(context, min * 6 + sec/10, R.drawable.tp_a_p6_m));			            
				}
				else if(sd_tp_layout1[pp] == 9)
				{
					views.setInt(wpanelarray_h[pp + 1],
							"setVisibility", View.VISIBLE);		
						views.setInt(wpanelarray_m[pp + 1],
							"setVisibility", View.VISIBLE);							
	
		            views.setImageViewBitmap(wpanelarray_h[pp + 1],getRotatedBitmap(context, newyork_hour * 30 + min/2,  R.drawable.tp_a_p9_h));
			        views.setImageViewBitmap(wpanelarray_m[pp + 1], getRotatedBitmap(context, min * 6 + sec/10, R.drawable.tp_a_p9_m));			            
				}
				else
				{
					views.setInt(wpanelarray_h[pp + 1],"setVisibility", View.INVISIBLE);		
					views.setInt(wpanelarray_m[pp + 1],"setVisibility", View.INVISIBLE);							
										
				}		

				// Picks the background by kind, not by slot: kind 5 placed in slot 1 shows
				// tp_a_p5_bg there.
				views.setInt(wpanelarray_bg[pp + 1],
						"setImageResource", wpanelarray_bgres[sd_tp_layout1[pp]]);

			}
			
			// Sends the whole view set, which replaces what this widget showed before.
			AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);	
			appWidgetManager.updateAppWidget(appWidgetId, views);

		}

		// アクションチェック
		if(intent.getAction().equals(ACTION_START_MY_ALARM)){

			// Each alarm starts MyService again. A running service gets another onStart with a
			// higher startId, which redraws every widget.
			Intent service = new Intent (context, MyService.class);
			context.startService(service);

			// The chain stops after the last widget is removed because re-arming happens only
			// while onservice holds.
			if(onservice)
				setAlarm2(context);		
		}
		
	}	    

	/**
	 * MyService registers this for ACTION_TIME_TICK, which arrives once a minute. Each tick calls
	 * setAlarm2, which replaces the pending alarm, so a lapsed one-second chain restarts within a
	 * minute while onservice stays true.
	 */
	private static final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(onservice)
				setAlarm2(context);			
			
			Log.v("wrass", "now!br");
		}

	}; 
	
	public static BroadcastReceiver getIntentReceiver() {
		return mIntentReceiver;
	}	

	/**
	 * Replaces any earlier grid for wid. The array reference is stored as given, so later writes
	 * to playout show up in the map.
	 */
	public static void setPanelLayout(int wid, int[][] playout){
		
		PanelLayout wpl = new PanelLayout(); 
		wpl.pl = playout;
		PanelLayouts.put(wid, wpl);
		return;
	}
	
	/*
	 * 画像を回転
	 */	
    public static Bitmap rotateBitmap(Bitmap bmp, int degree) {
        // Turns bmp by degree into a new ARGB_8888 bitmap of width h and height w. When w equals
        // h, the draw offset is 0 and the result keeps the size, turned about its centre. Corners
        // the turned picture leaves uncovered stay transparent.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap rotatebmp = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(rotatebmp);
        // Adds bitmap filtering to every draw on this canvas, smoothing the resampled pixels of
        // the turned picture.
        PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(setfil);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
       // The rotation must be set before drawBitmap for it to apply. Integer halves put the pivot
       // up to half a pixel off centre for odd sizes.
       canvas.rotate(degree, w / 2, h / 2);
        canvas.drawBitmap(bmp, (w - h) / 2, (w - h) / 2, paint);

        return rotatebmp;
    }	
	
    /**
     * Decodes the hand picture afresh on each call and returns a turned copy; every hand on every
     * redraw goes through here.
     */
    private Bitmap getRotatedBitmap(Context context, int degree, int resid){
		
        Resources res = context.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, resid);
        return rotateBitmap(bmp, degree);
	}
	
	/**
	 * Started again on every alarm. Each onStart rebuilds the views of every placed widget and
	 * saves each grid to preferences, and the first start registers the minute-tick receiver. The
	 * service is never bound.
	 */
	public static class MyService extends Service
	{
		/**
		 * Bound to the looper of the thread that creates the service. registerReceiver gets it, so
		 * the tick receiver's onReceive runs on that thread.
		 */
		private final Handler mHandler = new Handler();
		/**
		 * &#064;category Service
		 *
		 * @see android.app.Service#onBind(android.content.Intent)
		 */
		public IBinder onBind(Intent intent){
			return null;	// バインドはしない
		}

		@Override
		public void onStart(Intent intent, int startId)
		{
			// Same time reading as the ACTION_CONFIG path: a shared minute and second, with the
			// hour read per zone.
			Date now24 = new Date();
			int hour = now24.getHours( );
			int min = now24.getMinutes( );
			int sec = now24.getSeconds( );	
			
			TimeZone 		tz = TimeZone.getTimeZone("Asia/Tokyo");
			int tokyo_hour = 0;
			int dubai_hour = 0;
			int newyork_hour = 0;
			
			
			/*
			 * 3,5,6,9のみの対応
			 */
			
			Calendar tokyo_c = new GregorianCalendar(tz);
			tokyo_hour = tokyo_c.get(Calendar.HOUR_OF_DAY);	
			
			tz = TimeZone.getTimeZone("Asia/Dubai");
			Calendar dubai_c  = new GregorianCalendar(tz);
			dubai_hour = dubai_c.get(Calendar.HOUR_OF_DAY);		
			
			tz = TimeZone.getTimeZone("America/New_York");
			Calendar newyork_c = new GregorianCalendar(tz);
			newyork_hour = newyork_c.get(Calendar.HOUR_OF_DAY);		

			ComponentName thisWidget = new ComponentName(this, TimePlayerWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Reads every placed id of this provider, overwriting the ids onUpdate stored.
			TimePlayerWidget.vappWidgetIds = manager.getAppWidgetIds(thisWidget);
			if(TimePlayerWidget.vappWidgetIds != null)
			{
				int count = TimePlayerWidget.vappWidgetIds.length;
				for(int w = 0; w < count; w++)
				{
					RemoteViews views = new RemoteViews(getPackageName(), R.layout.main);
					// Grid to save: the stored layout, or 1 to 9 when none is known for this id.
					int[] save_layout = new int[9];
					// The map is static memory, so it has no entry after a process restart or
					// before any config broadcast for this id. In that case the else branch draws
					// the default grid.
					if(TimePlayerWidget.PanelLayouts.get(TimePlayerWidget.vappWidgetIds[w]) != null)
					{
						PanelLayout wpl = (PanelLayout) TimePlayerWidget.PanelLayouts.get(TimePlayerWidget.vappWidgetIds[w]);
						for(int i = 0; i < 3; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								save_layout[3 * i + j] = wpl.pl[i][j];
								// パネル番号は1から
								int panel = 3 * i + j + 1;
								// The fresh layout holds the default pictures, so each cell's is set as ACTION_CONFIG does.
								views.setInt(TimePlayerWidget.wpanelarray_bg[panel], "setImageResource", TimePlayerWidget.wpanelarray_bgres[wpl.pl[i][j]]);
								// Only kinds 3, 5, 6 and 9 get hands; other kinds get just their
								// background.
								if(wpl.pl[i][j] == 3)
								{
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_h[panel], getRotatedBitmap(getApplicationContext(), tokyo_hour * 30 + min/2, R.drawable.tp_a_p3_h));
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_m[panel], getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p3_m));
								}
								else if(wpl.pl[i][j] == 5)
								{
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_h[panel], getRotatedBitmap(getApplicationContext(), dubai_hour * 30 + min/2, R.drawable.tp_a_p5_h));
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_m[panel], getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p5_m));
								}
								else if(wpl.pl[i][j] == 6)
								{
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_h[panel], getRotatedBitmap(getApplicationContext(), hour * 30 + min/2, R.drawable.tp_a_p6_h));
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_m[panel], getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p6_m));
								}
								else if(wpl.pl[i][j] == 9)
								{
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_h[panel], getRotatedBitmap(getApplicationContext(), newyork_hour * 30 + min/2, R.drawable.tp_a_p9_h));
									views.setImageViewBitmap(TimePlayerWidget.wpanelarray_m[panel], getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p9_m));
								}
							}
						}
					}
					else
					{
						// レイアウト未設定時は初期配置
						for(int k = 0; k < 9; k++)
						{
							// The default grid places kind k in slot k. Hands go straight to the
							// p3, p5, p6 and p9 views, and backgrounds stay as the layout defines
							// them.
							save_layout[k] = k + 1;
						}
						views.setImageViewBitmap(R.id.p3_h, getRotatedBitmap(getApplicationContext(), tokyo_hour * 30 + min/2, R.drawable.tp_a_p3_h));
						views.setImageViewBitmap(R.id.p3_m, getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p3_m));
						views.setImageViewBitmap(R.id.p5_h, getRotatedBitmap(getApplicationContext(), dubai_hour * 30 + min/2, R.drawable.tp_a_p5_h));
						views.setImageViewBitmap(R.id.p5_m, getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p5_m));
						views.setImageViewBitmap(R.id.p6_h, getRotatedBitmap(getApplicationContext(), hour * 30 + min/2, R.drawable.tp_a_p6_h));
						views.setImageViewBitmap(R.id.p6_m, getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p6_m));
						views.setImageViewBitmap(R.id.p9_h, getRotatedBitmap(getApplicationContext(), newyork_hour * 30 + min/2, R.drawable.tp_a_p9_h));
						views.setImageViewBitmap(R.id.p9_m, getRotatedBitmap(getApplicationContext(), min * 6 + sec/10, R.drawable.tp_a_p9_m));
					}

					Intent launchIntent = new Intent(this, TimePlayerActivity.class);
					launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, TimePlayerWidget.vappWidgetIds[w]);
					// The per-widget data URI makes each launch intent differ under Intent
					// equality, which ignores extras. Without it, PendingIntent.getActivity with
					// request code 0 would hand every widget one shared PendingIntent carrying the
					// first widget's id.
					launchIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(TimePlayerWidget.vappWidgetIds[w])));
					PendingIntent configPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
					views.setOnClickPendingIntent(R.id.Button01, configPendingIntent);

					SharedPreferences.Editor prefsEditor = getApplicationContext()
							.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
					for(int k = 0; k < 9; k++)
					{
						// Keys "TPWL<id>:<k>" for k 0 to 8, the same ones onDeleted removes.
						prefsEditor.putInt("TPWL" + TimePlayerWidget.vappWidgetIds[w] + ":" + k, save_layout[k]);
					}
					prefsEditor.commit();

					manager.updateAppWidget(TimePlayerWidget.vappWidgetIds[w], views);

					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_TIME_TICK);
					// ACTION_TIME_TICK is delivered only to receivers registered at runtime, not
					// to ones declared in the manifest. Registered once, on this service's first
					// start; onDestroy unregisters it.
					if(startId == 1 && w == 0)
						getApplicationContext().registerReceiver(TimePlayerWidget.getIntentReceiver(), filter, null, mHandler);
				}
				// If getAppWidgetIds returned null, nothing is drawn and no receiver is
				// registered.
				return;
			}
		}
		
		@Override
		public void  onDestroy() {
			// onservice stays true while widgets remain. onDeleted clears it when the last one
			// goes, and only then is the tick receiver removed.
			if( !TimePlayerWidget.onservice)
				getApplicationContext().unregisterReceiver(TimePlayerWidget.getIntentReceiver());
			
		  	super.onDestroy();
		}
		
		
		
		/*
		 * 画像を回転
		 */	
	    public static Bitmap rotateBitmap(Bitmap bmp, int degree) {
	        // Same rotation as TimePlayerWidget.rotateBitmap, but drawn with a null Paint, so
	        // without anti-aliasing; the draw filter still smooths the bitmap.
	        int w = bmp.getWidth();
	        int h = bmp.getHeight();
	        Bitmap rotatebmp = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

	        Canvas canvas = new Canvas(rotatebmp);
	        PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	        canvas.setDrawFilter(setfil);
	        
	       canvas.rotate(degree, w / 2, h / 2);
	        canvas.drawBitmap(bmp, (w - h) / 2, (w - h) / 2, null);
	        
	        return rotatebmp;
	    }	
		
	    /**
	     * Decodes and turns a hand picture on each call, as the outer class's method does.
	     */
	    private Bitmap getRotatedBitmap(Context context, int degree, int resid){
			
	        Resources res = context.getResources();
	        Bitmap bmp = BitmapFactory.decodeResource(res, resid);
	        return rotateBitmap(bmp, degree);
		}
	}

}
