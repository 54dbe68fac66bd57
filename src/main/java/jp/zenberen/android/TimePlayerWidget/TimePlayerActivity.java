/*
 * Shows four clocks and their pictures as tiles in a 3x3 sliding puzzle tied to one widget id.
 * onCreate loads that widget's saved tile order from shared preferences into clockarray, places
 * each tile view on the grid, and starts a handler that calls clockupdate about once a second to
 * set the clock hands. When unlocked, a touch on a tile goes to cslide. cslide drags the tile into
 * the neighbouring cell holding panel 7, the lock view, and swaps the two entries in clockarray.
 * onDestroy broadcasts the final order with TimePlayerWidget.ACTION_CONFIG and stops the ticks.
 */
package jp.zenberen.android.TimePlayerWidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimePlayerActivity extends Activity {
	/**
	 * Message code for the clock tick; onDestroy removes pending ticks by this code.
	 */
	private static final int INVALIDATE = 1;
	/**
	 * Maps a panel number 1..9 to its view id, with index 0 unused so panel numbers index it
	 * directly. Panel 7 is the lock view, which also marks the empty cell of the puzzle.
	 */
	public  int[] 	   panelarray   = {0,R.id.hamilton,R.id.dubai,R.id.tokyo_clock,
		R.id.tokyo,R.id.dubai_clock,R.id.hamilton_clock,R.id.lock,R.id.newyork,R.id.newyork_clock};
	/**
	 * Panel number held by each grid cell as [row][column], by default panels 1..9 in order.
	 * Exactly one cell should hold 7, the blank that cslide moves tiles into.
	 */
	public  int[][]    clockarray   = { {1,2,3}, {4,5,6}, {7,8,9} };
	/**
	 * While true, cslide ignores every touch; tapping the lock view clears it and LockPanel sets
	 * it again.
	 */
	public  boolean    lock_flag = true;
	/**
	 * distx/disty are the touch offset inside the dragged view at ACTION_DOWN, startx/starty its
	 * position then, and endx/endy the position one cell toward the blank. rootrectsize is the
	 * cell size, retaken from the touched view's width on each ACTION_DOWN.
	 */
	public  int        distx,disty,rootx,rooty,rootrectsize,startx,starty,endx,endy;
	private boolean    move_flag = false;
	/**
	 * Column and row of the touched tile, and the drag direction: 0 none, 1 up, 2 right, 3 down, 4
	 * left.
	 */
	private int 	   posix = 0,posiy=0,direc=0;
	/**
	 * Uptime in milliseconds at which the next tick is due.
	 */
	private long       mNextTime;
	/**
	 * Taken from the launching intent and used in the preference keys and the close broadcast;
	 * stays 0 when the intent has no extras.
	 */
	private int 	   appWidgetId=0;

	// Redraws the clocks once per second
	private Handler tHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (msg.what == INVALIDATE){
				clockupdate();
				// Posts the next tick at mNextTime and then advances it by one second, so ticks
				// stay on a fixed one-second grid. If the handler fell behind, it restarts the
				// grid one second from now rather than firing catch-up ticks. Example: first tick
				// due t0 and handled at t0+5 posts for t0+1005 and sets mNextTime to t0+2005,
				// which the next tick uses.
				Message message = obtainMessage(INVALIDATE);
				long current = SystemClock.uptimeMillis();
				if (mNextTime < current ) {
					mNextTime = current+1000;
				}
				sendMessageAtTime(message,mNextTime);
 				mNextTime = mNextTime+1000;				
			}
		}
	};


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The item ids Menu.FIRST to FIRST+2 must match the cases in onOptionsItemSelected.
		menu.add(0, Menu.FIRST, 0, "CLOSE");
		menu.add(0, Menu.FIRST+1, 0, "LOCK");
		menu.add(0, Menu.FIRST+2, 0, "ABOUT");
		return result;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch(item.getItemId()) {
    	case Menu.FIRST:
	    	onClickClose();
	    	break;
    	case Menu.FIRST+1:
        	LockPanel();
	    	break;
    	case Menu.FIRST+2:
        	OpenAbout();
	    	break;
    	default:
    		result = super.onOptionsItemSelected(item);
	    	break;
    	}
    	return result;
    }

	@Override
	public void onDestroy() {
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(TimePlayerWidget.ACTION_CONFIG);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetId);
		// Flattens clockarray row-major into nine ints, the same cell index order that onCreate
		// uses in the preference keys.
		int[] iwork= new int[9];
		for(int n=0; n< 3; n++) {
			for(int m=0; m< 3; m++) {
				iwork[n*3+m]= clockarray[n][m];
			}			
		}
		widgetUpdate.putExtra("TimePlayerLayout",iwork);		

		PendingIntent pi = PendingIntent.getBroadcast( getApplicationContext(), 0 /* no requestCode */, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT /* this close's layout, not an earlier one's */);
		// A failed send is ignored, so closing goes on.
		try {
		    pi.send();
		} catch (Exception e) {
		}		
		
		// Removing pending ticks stops the handler from calling clockupdate after the activity is
		// gone.
		tHandler.removeMessages(INVALIDATE);
		super.onDestroy();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.actcore);
		int n,m;
		View child;
		
		Intent in = this.getIntent();

		Bundle b = in.getExtras();

		// Grid geometry in pixels: cells are 69 scaled units square, with the grid's top-left at
		// (13, 38). Example with scaledDensity 1.5: cell 103 px and origin (19, 57), so row 1,
		// column 2 is placed at (225, 160).
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int leftpos =(int)(13 * dm.scaledDensity);
		int toppos =(int) (38 * dm.scaledDensity);
		int basex = (int)(69 * dm.scaledDensity);
		int basey = (int)(69 * dm.scaledDensity);

		// Without extras, the views keep their layout positions and clockarray keeps the default
		// order.
		if(b != null) {
			appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			SharedPreferences setting = this.getSharedPreferences(TimePlayerWidget.PREFS_NAME, MODE_PRIVATE);
			for(n=0; n< 3; n++) {
				for(m=0; m< 3; m++) {
					// Key is "TPWL", the widget id, ":" and the row-major cell index; with none saved
					// the cell keeps the default order, panels numbered from 1.
					int nvalue = setting.getInt("TPWL"+appWidgetId+":"+(n*3+m), (n*3+m)+1);
					clockarray[n][m]=nvalue;
					// Puts the view of panel nvalue into cell (n, m); stored values must lie in
					// 1..9 to index panelarray.
					child= findViewById(panelarray[nvalue]);
					child.setLayoutParams(new AbsoluteLayout.LayoutParams(basex, basey, leftpos+basex*m,toppos+basey*n));
					child.invalidate();
				}			
			}
		}
		// Starts locked, so no tile moves until the lock view is tapped.
		lock_flag = true;
		final View child00 = findViewById(R.id.hamilton);
		rootx=child00.getLeft();
		rooty=child00.getTop();
		rootrectsize=child00.getWidth();		
		clockupdate();
		
		// Tapping the background opens the options menu.
		ViewGroup p_base = (ViewGroup) findViewById(R.id.Base);
		p_base.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				MenuShow();
			}
		});	

        ImageView p_logo = (ImageView) findViewById(R.id.logo2s);
		p_logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View p_logo){
				OpenAbout();
			}
		});
        // Tapping the lock view unlocks dragging and hides the view, leaving its cell looking
        // empty.
        ImageView p_lock = (ImageView) findViewById(R.id.lock);
		p_lock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View p_lock){
				lock_flag=false;
				p_lock.setVisibility(View.INVISIBLE);
			}
		});

        // Each tile passes its touches to cslide with its own panel number, which must match its
        // index in panelarray. Returning false lets the view's own touch handling run too.
        ImageView p_newyork = (ImageView) findViewById(R.id.newyork);
		p_newyork.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e){
					cslide(v,e,8);
					return false;
				}
			});

		ViewGroup c_newyork = (ViewGroup) findViewById(R.id.newyork_clock);
		c_newyork.setOnTouchListener( new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent e){
						cslide(v,e,9);
						return false;
					}
				});

		ViewGroup c_tokyo = (ViewGroup) findViewById(R.id.tokyo_clock);
		c_tokyo.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e){
					cslide(v,e,3);
					return false;
				}
			});
		
        ImageView p_tokyo = (ImageView) findViewById(R.id.tokyo);
				p_tokyo.setOnTouchListener( new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent e){
						cslide(v,e,4);
						return false;
					}
				});
		

		ViewGroup c_dubai = (ViewGroup) findViewById(R.id.dubai_clock);
		c_dubai.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e){
					cslide(v,e,5);
					return false;
				}
			});


        ImageView p_dubai = (ImageView) findViewById(R.id.dubai);
		p_dubai.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e){
					cslide(v,e,2);
					return false;
				}
			});

		ViewGroup c_hamilton = (ViewGroup) findViewById(R.id.hamilton_clock);
		c_hamilton.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e){
				cslide(v,e,6);
				return false;
			}
		});

        ImageView p_hamilton = (ImageView) findViewById(R.id.hamilton);
		p_hamilton.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e){
					cslide(v,e,1);
					return false;
				}
			});

		// The first tick is due at once; the handler keeps it going from there.
		Message msg = tHandler.obtainMessage(INVALIDATE);
		mNextTime = SystemClock.uptimeMillis();
		tHandler.sendMessageAtTime(msg,mNextTime);
	}

	
    /**
     * Drags one tile into the blank cell. ACTION_DOWN finds the tile's cell, looks for panel 7
     * among its four neighbours and records start and end positions. ACTION_MOVE moves the view
     * with the finger, clamped between those positions, and ACTION_UP either commits the swap or
     * snaps back. State passes between events through fields, so one drag's events must arrive in
     * order.
     */
    public void cslide(View v,MotionEvent event,int id){
		int n,m;
		
		if (lock_flag != true){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Touch coordinates are relative to the view, so this is the finger's offset
				// inside the tile.
				distx=(int)event.getX();
				disty=(int)event.getY();
				startx=v.getLeft();
				starty=v.getTop();
				rootrectsize=v.getWidth();
				
				// Only one cell holds id. With a single blank, at most one of the neighbour checks
				// below can match and set direc.
				for (n=0; n<3; n++){
					for (m=0; m <3; m++){
						if (clockarray[n][m] == id){
							posix=m;
							posiy=n;
							direc=0;
							
							// UP
							if( n>0 && clockarray[n-1][m] == 7) {
								direc = 1;
								endy = starty-rootrectsize;
								endx = startx;
							}

							// DOWN
							if( n<2 && clockarray[n+1][m] == 7) {
								direc = 3;
								endy = starty+rootrectsize;
								endx = startx;
							}

							// RIGHT
							if( m<2 && clockarray[n][m+1] == 7) {
								direc = 2;
								endx = startx+rootrectsize;
								endy = starty;
							}

							// LEFT
							if( m>0 && clockarray[n][m-1] == 7) {
								direc = 4;
								endx = startx-rootrectsize;
								endy = starty;
							}							

							if (direc != 0){
								move_flag = true;
							}else{
								move_flag = false;
							}
						}
					}			
				}			
			} else if (event.getAction() == MotionEvent.ACTION_MOVE){
				if (move_flag == true){

					int nowx = v.getLeft();
					int nowy = v.getTop();
					int sw = v.getWidth();
					int sh = v.getHeight();
					int x =(int) event.getX();
					int y = (int) event.getY();
					// Keeps the finger on the same spot of the tile: new left = current left +
					// current x - offset at ACTION_DOWN.
					int deltax = nowx+x-distx;
					int deltay = nowy+y-disty;
					// Pins the cross axis to the start position and clamps the main axis between
					// start and end. Example RIGHT with startx 100 and size 69: endx is 169, so a
					// drag to 200 gives 169 and a drag to 80 gives 100.
					switch(direc) {
						// UP
					case 1:
						deltax = startx;
						if (deltay >= starty){
							deltay = starty;
						} else if (deltay <= endy) {
							deltay = endy;
						}						
						break;
						// RIGHT
					case 2:
						deltay = starty;
						if (deltax <= startx){
							deltax = startx;
						} else if (deltax >= endx) {
							deltax = endx;
						}
						break;
						// DOWN
					case 3:
						deltax = startx;
						if (deltay <= starty){
							deltay = starty;
						} else if (deltay >= endy) {
							deltay = endy;
						}
						break;
						// LEFT
					case 4:
						deltay = starty;
						if (deltax >= startx){
							deltax = startx;
						} else if (deltax <= endx) {
							deltax = endx;
						}							
						break;
					default:
						break;
					}

					v.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, deltax, deltay));
					v.invalidate();

				}				
			} else if(event.getAction() == MotionEvent.ACTION_UP){
				int deltax,deltay;
				int differ,differz;
			    int sw = v.getWidth();          
			    int sh = v.getHeight();
			    // Defaults to the start position, so with direc 0 the tile is put back where it
			    // began.
			    deltax=startx;
			    deltay=starty;
			    move_flag = false;
				int nowx = v.getLeft();
				int nowy = v.getTop();
	    		switch(direc){
	    		// UP
	    		case 1:
					// Commits when the tile has moved at least half a cell. Example with a 69 px
					// cell: differ/2 is 34 by integer division, so 35 px commits and 30 px snaps
					// back.
					differ = Math.abs(starty - endy);
					differz= Math.abs(starty - nowy);
		    		if (differz >= differ/2){
    		 			deltay=endy;
    		 			// Swaps in the grid: the old cell becomes the blank (7) and the neighbour
    		 			// gets this tile. The lock view moves to the vacated position, so it keeps
    		 			// sitting in the blank cell.
    		 			int cwork = clockarray[posiy][posix];
    		 			clockarray[posiy][posix]= 7;
    		 			clockarray[posiy-1][posix]=cwork;
		    	        ImageView p_lockz = (ImageView) findViewById(R.id.lock);
		    	        p_lockz.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, startx,starty));
		    		} else if (differz < differ/2){
			    		deltay=starty;
		    		}
	    			break;
	    		// RIGHT
	    		case 2:
					// Same half-cell rule as UP, measured along x toward the right; DOWN and LEFT
					// below mirror it.
					differ = Math.abs(startx - endx);
					differz= Math.abs(startx - nowx);
		    		if (differz >= differ/2){
   		 				deltax=endx;
   		 				int cwork = clockarray[posiy][posix];
   		 				clockarray[posiy][posix]= 7;
   		 				clockarray[posiy][posix+1]=cwork;
		    	        ImageView p_lockz = (ImageView) findViewById(R.id.lock);
		    	        p_lockz.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, startx,starty));
		    		} else if (differz < differ/2) {
			    		deltax=startx;
		    		}
	    			break;
	    		// DOWN
	    		case 3:
	    			differ = Math.abs(starty - endy);
					differz= Math.abs(starty - nowy);
		    		if (differz >= differ/2){
    		 			deltay=endy;
    		 			int cwork = clockarray[posiy][posix];
    		 			clockarray[posiy][posix]= 7;
 		 				clockarray[posiy+1][posix]=cwork;
		    	        ImageView p_lockz = (ImageView) findViewById(R.id.lock);
		    	        p_lockz.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, startx,starty));
		    		} else if (differz < differ/2){
			    		deltay=starty;
		    		}
	    			break;
	    		// LEFT
	    		case 4:
	    			differ = Math.abs(startx - endx);
					differz= Math.abs(startx - nowx);
		    		if (differz >= differ/2){
    		 			deltax=endx;
    		 			int cwork = clockarray[posiy][posix];
    		 			clockarray[posiy][posix]= 7;
 		 				clockarray[posiy][posix-1]=cwork;
		    	        ImageView p_lockz = (ImageView) findViewById(R.id.lock);
		    	        p_lockz.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, startx,starty));
		    		} else if (differz < differ/2){
			    		deltax=startx;
		    		}	    				    		
	    			break;
	    		default:
	    			break;
	    		}
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(sw, sh, deltax, deltay));
				v.invalidate();			
			}
		}
	}
    
	/**
	 * Reads the local hour, minute and second once. The Tokyo, Dubai and New York hours come from
	 * calendars in those zones, while the Hamilton hands use the device's default zone. All minute
	 * hands share the local minute and second.
	 */
	private void clockupdate() {
		Date dates = new Date();
        int hour = dates.getHours();
        int min = dates.getMinutes();
        int sec = dates.getSeconds();
       
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
	    Calendar cal = new GregorianCalendar(tz); // calendarの各種プロパティも当然Asia/Tokyoになっている
        int tokyo_hour = cal.get(Calendar.HOUR_OF_DAY);		

        tz = TimeZone.getTimeZone("Asia/Dubai");
        Calendar dcal = new GregorianCalendar(tz);
        int dubai_hour = dcal.get(Calendar.HOUR_OF_DAY);

        tz = TimeZone.getTimeZone("America/New_York");
        Calendar ncal = new GregorianCalendar(tz);
        int newyork_hour = ncal.get(Calendar.HOUR_OF_DAY);

        ImageView imview00 = (ImageView) findViewById(R.id.basexy);
        int vxy_w = imview00.getWidth();
        // basexy has width 0 until the layout pass, so no hands are set before the views are
        // measured. Half that width serves as both pivot coordinates.
        if (vxy_w != 0){
        	ImageView vh = (ImageView) findViewById(R.id.newyork_clock_h);
		    // Hour angle is 30 degrees per hour plus half a degree per minute; minute angle is 6
		    // per minute plus 1 per 10 seconds, truncated by integer division. Example: 15:40:30
		    // gives 470 (same as 110) and 243. Start and end are equal over one second, so the
		    // hand holds that angle until the next tick starts a new animation.
		    RotateAnimation rotateh = new RotateAnimation((newyork_hour*30)+(min/2), (newyork_hour*30)+(min/2), vxy_w/2,vxy_w/2);
		    rotateh.setDuration(1000);
		    rotateh.setInterpolator(new LinearInterpolator());
		    vh.startAnimation(rotateh);								

			ImageView vm = (ImageView) findViewById(R.id.newyork_clock_m);	    
		    RotateAnimation rotate = new RotateAnimation((min*6)+(sec/10), (min*6)+(sec/10), vxy_w/2,vxy_w/2);
		    rotate.setDuration(1000);
		    rotate.setInterpolator(new LinearInterpolator());            
		    vm.startAnimation(rotate);


		    ImageView th = (ImageView) findViewById(R.id.tokyo_clock_h);
		    RotateAnimation rotateth = new RotateAnimation((tokyo_hour*30)+(min/2), (tokyo_hour*30)+(min/2), vxy_w/2,vxy_w/2);
		    rotateth.setDuration(1000);
		    rotateth.setInterpolator(new LinearInterpolator());
		    th.startAnimation(rotateth);								

			ImageView tm = (ImageView) findViewById(R.id.tokyo_clock_m);	    
		    RotateAnimation rotatet = new RotateAnimation((min*6)+(sec/10), (min*6)+(sec/10), vxy_w/2,vxy_w/2);
		    rotatet.setDuration(1000);
		    rotatet.setInterpolator(new LinearInterpolator());            
		    tm.startAnimation(rotatet);
		    
		    ImageView dh = (ImageView) findViewById(R.id.dubai_clock_h);
		    RotateAnimation rotatedh = new RotateAnimation((dubai_hour*30)+(min/2), (dubai_hour*30)+(min/2), vxy_w/2,vxy_w/2);
		    rotatedh.setDuration(1000);
		    rotatedh.setInterpolator(new LinearInterpolator());
		    dh.startAnimation(rotatedh);								

			ImageView dm = (ImageView) findViewById(R.id.dubai_clock_m);	    
		    RotateAnimation rotated = new RotateAnimation((min*6)+(sec/10), (min*6)+(sec/10), vxy_w/2,vxy_w/2);
		    rotated.setDuration(1000);
		    rotated.setInterpolator(new LinearInterpolator());            
		    dm.startAnimation(rotated);

		    ImageView hh = (ImageView) findViewById(R.id.hamilton_clock_h);
		    RotateAnimation rotatehh = new RotateAnimation((hour*30)+(min/2), (hour*30)+(min/2), vxy_w/2,vxy_w/2);
		    rotatehh.setDuration(1000);
		    rotatehh.setInterpolator(new LinearInterpolator());
		    hh.startAnimation(rotatehh);								

			ImageView hm = (ImageView) findViewById(R.id.hamilton_clock_m);	    
		    RotateAnimation rotatehm = new RotateAnimation((min*6)+(sec/10), (min*6)+(sec/10), vxy_w/2,vxy_w/2);
		    rotatehm.setDuration(1000);
		    rotatehm.setInterpolator(new LinearInterpolator());            
		    hm.startAnimation(rotatehm);

        }
	    return;
    }
    

	public void onClickClose() {
		finish();
	}

    /**
     * Shows the lock view again in the blank cell and blocks dragging.
     */
    public void LockPanel(){
        ImageView p_lock = (ImageView) findViewById(R.id.lock);
    	lock_flag=true;
    	p_lock.setVisibility(View.VISIBLE);
    }
	public void OpenAbout(){
		// Opens HamiltonActivity on top of this one.
		Intent toabout = new Intent(getApplicationContext(),HamiltonActivity.class);
		startActivity(toabout);
	}
	
	public void MenuShow() {
		// Opens the same options menu built in onCreateOptionsMenu.
		openOptionsMenu();
	}
}
