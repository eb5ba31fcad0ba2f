/*
 * Builds and runs a system overlay window that hosts a JavaScript-enabled web view in one of two
 * modes: a screen-sized container with button panels, or a small draggable floating window. The
 * constructor reads the persisted settings and builds one set of window layout params for each
 * mode. It wires every listener, adds the overlay, and then shows the mode that ADDED recorded.
 * LayoutManager flips ADDED and animates the current mode out; ShowContainer or ShowFloating then
 * resize the view tree and push the matching params to the window manager. Position, mode, panel
 * visibility and orientation mode are persisted through the preferences object, and commands go to
 * the background service as intents.
 */
package infamous.apps.backplayer;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ContentManager 
{
    private DisplayMetrics display;
    private SQLiteBasePreferences preferences;
    private LayoutInflater inflater;
    private VideoEnabledWebChromeClient webChromeClient;
    private FrameLayout layout;
    private VideoEnabledWebView webView;
    private LinearLayout bottomPanel, upPanel;
    private RelativeLayout layoutParent, fullScreenLayout;
    private Resources res;
    private WindowManager wm;
    private Context c;
    private WindowManager.LayoutParams layoutParams, floatingLayoutParams;
    /**
     * ADDED true means the container mode is showing and false means the floating window is
     * showing. HIDE turns true once the floating window is dropped on the exit strip, and from
     * then on every touch is swallowed.
     */
    private boolean BOTTOM_PANEL_VISIBLE, ADDED, HIDE, backButtonMinimizeWindow, autoDragging, WANT_TO_BE_IN_FULLSCREEN = false; 
    /**
     * Times are animation durations in milliseconds, and longClick is the press time before a drag
     * turns into long mode. unit is pixels per dp. size and sizeH are the floating window's width
     * and height. bp is the panel height in pixels.
     */
    private int unit, size, sizeH, longClick = 400, tContainer = 350, statusBar, width, height,
	    tFloating = 300, bp, tPanel = 180, tTouch = 230, initialX, initialY, tExitText = 200, 
	    exitChildHeight, exitChildWidth, tClickIcon = 120;
    /**
     * p1 is the y at which a panel sits fully visible at the bottom edge, and p2 is the y just
     * below the visible area. The two panels trade these positions when the panel is shown or
     * hidden.
     */
    private float containerTransparency, bottomPanelTransparency, transparency, initialTouchX, initialTouchY, p1, p2;
    private RelativeLayout exitChild;
    private TextView text;
    private boolean longMode, positionChanged;
    private RelativeLayout exitLayout;
    private long startTime, endTime;
	    

    public ContentManager(Context c)
    {
	this.c = c;
	res = this.c.getResources();
	display = res.getDisplayMetrics();
	preferences = new SQLiteBasePreferences(c);
	inflater = (LayoutInflater) this.c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Pixels in one dp, truncated to an int. For example, at density 2.0 this is 2, and every
	// "unit * n" below then means n dp.
	unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
	containerTransparency = preferences.getFloat("containerTransparency", 1);
	bottomPanelTransparency = preferences.getFloat("bottomPanelTransparency", 0.85f);
	backButtonMinimizeWindow = preferences.getBoolean("backButtonMinimizeWindow", true);
	// The stored value is offset by 25 dp. With the default of 40 at density 2, size = (40 + 25) *
	// 2 = 130 px.
	size = (preferences.getInt("size", 40) + 25) * unit;
	transparency = preferences.getFloat("transparency", 0.95f);
	autoDragging = preferences.getBoolean("autoDragging", true);
	ADDED = preferences.getBoolean("ADDED", false);
	HIDE = false;
	BOTTOM_PANEL_VISIBLE = preferences.getBoolean("BOTTOM_PANEL_VISIBLE", true);

	//to get initial statusBar height
	int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
	// The status bar height comes from the platform dimension resource and stays 0 when that
	// resource is not found. Every container height below subtracts it.
	if (resourceId > 0) statusBar = c.getResources().getDimensionPixelSize(resourceId); else statusBar = 0;

        width = display.widthPixels;
        height = display.heightPixels - statusBar;

	wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
				   					       
	// Container params cover the full width and the height minus the status bar, anchored at 0,0.
	// Because FLAG_NOT_FOCUSABLE is absent, this window can take key focus, which the back/home
	// key listener below depends on.
	layoutParams = new WindowManager.LayoutParams(display.widthPixels, 
						      display.heightPixels - statusBar,
					              0,
	           				      0,
						      WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
						      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
						      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						      PixelFormat.TRANSLUCENT);
	layoutParams.gravity = Gravity.TOP | Gravity.START;

	// sizeH must be set before floatingLayoutParams is built from it.
	setSizeH();
	
        // Floating params are not focusable, so key events do not reach the web view in this mode.
        // They are filled from sizeH, which is why setSizeH runs first.
        floatingLayoutParams = new WindowManager.LayoutParams(size,
	    		      				       sizeH,
							       0,
	    						       0,
	    						       WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	    						       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE	 |
	    							      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	    							      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	    							      PixelFormat.TRANSLUCENT);

	floatingLayoutParams.gravity = Gravity.TOP | Gravity.START;

	// layoutParent is the window's root view. It holds layout (web view plus both panels) and
	// fullScreenLayout, and fullScreenLayout is also handed to the chrome client.
	layoutParent = new RelativeLayout(c);
        layoutParent.setBackgroundColor(0x00000000);

	layout = new FrameLayout(c);
        layout.setBackgroundColor(0x00000000);

        fullScreenLayout = new RelativeLayout(c);
        fullScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        webView = new VideoEnabledWebView(c);

        webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

// This layout is inflated and used as the parent layout of the ChromeClient's view to show a loading panel when loading a video.
        View loadingView = inflater.inflate(R.layout.view_loading_video, null); 

        // Page progress callbacks are swallowed here with an empty override.
        webChromeClient = new VideoEnabledWebChromeClient(c, layout, fullScreenLayout, loadingView, webView) {
	    @Override
            public void onProgressChanged(WebView view, int progress) {
    	    }
	};
	
	// On entering fullscreen in auto mode, portrait rotations (0 or 180) are locked to landscape
	// with the flag left false. Rotation 90 locks landscape and rotation 270 locks reverse
	// landscape, and both set the flag. The "portrait" mode locks landscape; the two landscape
	// modes only set the flag. Lock changes reach the window manager only while ADDED is true.
	// When the flag is set, changeOrientation relayouts at the end.
	webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
	{
	    @Override
            public void toggledFullscreen(boolean fullscreen)
	    {
    			if (fullscreen)
    			{
							boolean isOrientationLandscape = false;

							String ORIENTATION_MODE = preferences.getString("ORIENTATION_MODE", "auto");
							if(ORIENTATION_MODE.equals("auto"))
							{
			    	    			Display d = wm.getDefaultDisplay();  
			    	      			if (d.getRotation() == Surface.ROTATION_0 || d.getRotation() == Surface.ROTATION_180) 
			    	      			{
										layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
										if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);   										
			    	      			}
							      else if (d.getRotation() == Surface.ROTATION_90)
			    	      				{
										layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
										if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);
										isOrientationLandscape = true;   
			    	      				}
							      else if (d.getRotation() == Surface.ROTATION_270)
			    	      				{
					    					layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
											if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);		
											isOrientationLandscape = true;
			    	      				}
							}
					else if(ORIENTATION_MODE.equals("portrait"))
							{
				    			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				    			if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);
							}
							else if(ORIENTATION_MODE.equals("landscape1"))
							{
									isOrientationLandscape = true;
							}
							else if(ORIENTATION_MODE.equals("landscape2"))
							{
									isOrientationLandscape = true;
							}

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) 
       	    		{
       	    			layoutParent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
       	    		}				

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	            {
	    				// setSystemUiVisibility replaces the whole flag value, so on Jelly Bean
	    				// and later this overrides the low-profile flag set just above.
	    				layoutParent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	            }

	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    		{
						// These flags are only written into layoutParams here. They reach the
						// window when changeOrientation or another updateViewLayout call pushes
						// layoutParams, and WANT_TO_BE_IN_FULLSCREEN makes changeOrientation size
						// for the full display height.
						WANT_TO_BE_IN_FULLSCREEN = true;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;     			
	    		}					

				if (isOrientationLandscape) { changeOrientation(); }
    		}
    		else
    		{
							// On leaving fullscreen in auto mode, the lock is released with
							// SCREEN_ORIENTATION_BEHIND and the rotation is read again right after
							// the update. If it still matches the earlier reading,
							// changeOrientation recomputes the layout here. The "portrait" mode
							// relocks portrait, and the landscape modes always recompute. On
							// KitKat and later the fullscreen flags added on entry are cleared
							// again.
							boolean shouldBeOrientationLandscape = false;

							String ORIENTATION_MODE = preferences.getString("ORIENTATION_MODE", "auto");
							if(ORIENTATION_MODE.equals("auto"))
							{              
    	    		int currentOrientation = wm.getDefaultDisplay().getRotation();
  								layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
									if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);
			    	      	if (currentOrientation == wm.getDefaultDisplay().getRotation())
			    	      	{ // rotation did not change after releasing the lock
										shouldBeOrientationLandscape = true;	    		
			    	      	}
							}
							// Si el modo de orientacion es poner portrait --> se devuelve en modo lock portrait
							else if(ORIENTATION_MODE.equals("portrait"))
							{
									layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
									if (ADDED) wm.updateViewLayout(layoutParent, layoutParams);
							}
							// Si es lock landscape ya esta en modo horizontal
							else if(ORIENTATION_MODE.equals("landscape1"))
							{
									shouldBeOrientationLandscape = true;
							}
							else if(ORIENTATION_MODE.equals("landscape2"))
							{
									shouldBeOrientationLandscape = true;
							}

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
       	    		{
       	    			layoutParent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
       	    		}
       	    								
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
							WANT_TO_BE_IN_FULLSCREEN = false;
							layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
							layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
							layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
							layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					}
					if (shouldBeOrientationLandscape) { changeOrientation(); }
    		}
	    }
	});
	
        webView.setWebChromeClient(webChromeClient);
	// Link navigation stays inside this web view instead of opening another app.
	webView.setWebViewClient(new InsideWebViewClient());

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        webView.loadUrl("http://m.youtube.com");

	// Only the key-down of back or home is handled, and it always returns true; the key-up and
	// every other key pass through. The chrome client first gets the chance to leave a fullscreen
	// video. Otherwise history back is used only when the minimize-on-back setting is off, and in
	// every other case the mode is toggled and the service is notified.
	webView.setOnKeyListener(new View.OnKeyListener()
	{
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event)
	    {
		if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
		    if(!webChromeClient.onBackPressed()) //checking if a ChromeCient is currently displaying a custom View
		    {
                        if(webView.canGoBack() && !backButtonMinimizeWindow) //navigating back in WebPage's history 
		        {
                            webView.goBack();
			} 
                        else //minimizing the window otherwise
                        {
                            LayoutManager();
    	    		    iFloatingTouched();
                        }	    
	            }
		    return true;
			}
			return false;
	    }
	});

	// Drag handling applies only to the floating window. In container mode the event goes to the
	// page untouched. isInArea remembers whether the window is over the exit strip, so the text
	// style changes only on entering or leaving it.
	webView.setOnTouchListener(new RelativeLayout.OnTouchListener()
	{	    		
	    	private boolean isInArea = false;

	    	@Override
	    	public boolean onTouch(View v, MotionEvent event)
	   	{

		    if (HIDE) return true;
//If ADDED is true (mean that container is added) we won't consume any MotionEvent and pass down directly the event
		    if (ADDED) 
		    {
				return false;
		    }
                
           		// Screen bounds are refreshed at each press so that clamping follows the current
           		// orientation. The press time and the start positions of both the window and the
           		// finger are recorded for the move and release steps.
           		if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				width = display.widthPixels;
				height = display.heightPixels - statusBar;

				startTime = System.currentTimeMillis();
				longMode = false;
				positionChanged = false;
				initialX = floatingLayoutParams.x;
				initialY = floatingLayoutParams.y;
				initialTouchX = event.getRawX();
				initialTouchY = event.getRawY();				
			}
	           	else 
				if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Moving more than 6 dp on either axis (12 px at density 2) starts a drag.
					// FloatingTouched then shrinks the window once, because positionChanged stays
					// true until the next press.
					if ((Math.abs(event.getRawX() - initialTouchX) > (unit * 6) ||
						Math.abs(event.getRawY() - initialTouchY) > (unit * 6))
						&& !positionChanged)
						{
							 positionChanged = true;
							// animacion
							FloatingTouched(); 
						}

					if (positionChanged) 
					{
						// Raw screen coordinates are used, so the offset is unaffected by the
						// window moving under the finger.
						int x = (int) (event.getRawX() - initialTouchX),
			    				y = (int) (event.getRawY() - initialTouchY);

			        		floatingLayoutParams.x = initialX + x;
						floatingLayoutParams.y = initialY + y;
					}
					
		    		// The window is kept on screen, with x in [0, width - size] and y in [0,
		    		// height - sizeH]. For example, with width 1080 and size 130, x is capped at
		    		// 950.
		    		if (floatingLayoutParams.x < 0) floatingLayoutParams.x = 0;
		    		else if (floatingLayoutParams.x > width - size) floatingLayoutParams.x = width - size;
		    		if (floatingLayoutParams.y < 0) floatingLayoutParams.y = 0;
		    		if (floatingLayoutParams.y > height - sizeH) floatingLayoutParams.y = height - sizeH;

					wm.updateViewLayout(layoutParent, floatingLayoutParams); 
					endTime = System.currentTimeMillis();
				// The long press is measured only when a move event arrives. Once more than 400 ms
				// have passed since the press, long mode starts a single time: the exit strip is
				// added and, if no drag shrank the window yet, it is shrunk now.
				if (endTime - startTime > longClick && !longMode)
					{
						longMode = true;
						HideOption();	
						if (!positionChanged) FloatingTouched();					
					} 
						if (longMode)
					     {
						 // The target is a centered strip one quarter of the screen wide and
						 // exitChildHeight tall. For example, with width 1080, exitChildWidth is
						 // 270 and halfSpace is 405. The window's horizontal center must then lie
						 // in 405..675, and its top must be within the strip height.
						 int center = floatingLayoutParams.x + size/2, top = floatingLayoutParams.y;
						 int halfSpace = (display.widthPixels - exitChildWidth) / 2;
						 boolean inDestination = center >= halfSpace && center <= halfSpace + exitChildWidth && top <= exitChildHeight;
						if (!isInArea && inDestination)
						 {
						    isInArea = true;
						    if (text != null) 
							{
							    text.setShadowLayer(2, 2, 2, res.getColor(R.color.colorBlack));
							    text.setTextColor(0xffffffff);
							}
						} else if (isInArea && !inDestination)
							{
							    isInArea = false;
							    if (text != null) 
								{
								    text.setShadowLayer(1, 1, 1, res.getColor(R.color.colorBlack));
								    text.setTextColor(0xffffffff);
								}
							}		
					}

			}
													
		// Release and cancel are handled outside the move branch, so they run after any press or
		// move processing above.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			boolean destroy = false;

			if (longMode)
			{
			    int center = floatingLayoutParams.x + size/2, top = floatingLayoutParams.y;
			    int halfSpace = (display.widthPixels - exitChildWidth) / 2;
			    boolean inDestination = center >= halfSpace && center <= halfSpace + exitChildWidth && top <= exitChildHeight;
		    	// Dropping inside the strip marks the window for exit and sets HIDE, so later
		    	// touches are swallowed while it closes.
		    	if (inDestination) 
                    { 
							destroy = true;
							HIDE = true; 
					}
			}
                        
			if (!destroy)
			{

				endTime = System.currentTimeMillis(); 
				// A tap is a release within longClick ms with no drag. It switches to the
				// container and notifies the service.
				if (!(endTime - startTime> longClick) && !positionChanged && !destroy)
				{
					LayoutManager();
					iFloatingTouched();	
				}

				if (positionChanged || longMode)
					{
						FloatingReleased();  
					}
				
				if (positionChanged && autoDragging && !ADDED)
				{
					DragToEdge();
				}
			}

			// After a normal drag the new position is saved. After a drop on the exit strip, the
			// position from before the drag is saved, so the window reappears where it started.
			if (positionChanged && !destroy) 
			{
		    		preferences.putInt("x", floatingLayoutParams.x);
		    		preferences.putInt("y", floatingLayoutParams.y);
			} 
			else
				if (positionChanged)
				{
			    		preferences.putInt("x", initialX);
			    		preferences.putInt("y", initialY);
				} 

                	// In long mode the exit strip is always removed, and when destroy is set the
                	// app exits once the strip has slid away.
                	if (longMode) HideWindow(destroy);
		}
                    // Every floating-mode event is consumed, so the page itself never receives
                    // touches while the window is floating.
                    return true;
	    	}
	});

	// Codigo que se ejecuta para incorporar los botones al layout principal correspondientes a bottomPanel y upPanel

	bp = unit * 40;
        bottomPanel = (LinearLayout) inflater.inflate(R.layout.bottom_panel, null);
	bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bp));
        bottomPanel.setAlpha(bottomPanelTransparency);

	upPanel = (LinearLayout) inflater.inflate(R.layout.up_panel, null);
	FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(unit * 100, bp);
	params2.gravity = Gravity.CENTER_HORIZONTAL;
	upPanel.setLayoutParams(params2);

	RelativeLayout back = (RelativeLayout) bottomPanel.findViewById(R.id.back);
	back.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);
		webView.goBack();
	    }
	});

	RelativeLayout hide = (RelativeLayout) bottomPanel.findViewById(R.id.hide);
	// The broadcast goes out immediately, and iExitApp sends it again when the click animation
	// ends or is cancelled.
	hide.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, new AnimatorListener()
		{
		    @Override
		    public void onAnimationStart(android.animation.Animator animation) {}
		    @Override 
		    public void onAnimationEnd(android.animation.Animator animation)
		    {
			iExitApp();
		    }
		    @Override
		    public void onAnimationCancel(android.animation.Animator animation)
		    {
			onAnimationEnd(animation);
		    }
		    @Override public void onAnimationRepeat(android.animation.Animator animation) {}	    
		});

                iSendBroadcast();
	    }
	});

	// This local shadows the layout field, which is why the field is written as this.layout
	// further down.
	RelativeLayout layout = (RelativeLayout) bottomPanel.findViewById(R.id.orientation);
    	final ImageView orientationImage = (ImageView) bottomPanel.findViewById(R.id.orientationImage);

      // The stored orientation mode picks the button icon and the container's lock. An
      // unrecognised value leaves both at their defaults.
      String ORIENTATION_MODE = preferences.getString("ORIENTATION_MODE", "auto");
      if(ORIENTATION_MODE.equals("auto"))
    	  	{
    		  	orientationImage.setImageDrawable(res.getDrawable(R.drawable.auto));
    		  	layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
    	  	}
      		else
	    		if(ORIENTATION_MODE.equals("landscape1"))
		    	{
	                orientationImage.setImageDrawable(res.getDrawable(R.drawable.landscape1));
	                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		    	}
		    	else 
		    		if(ORIENTATION_MODE.equals("portrait"))
				    {
				    	orientationImage.setImageDrawable(res.getDrawable(R.drawable.portrait));
				    	layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				    }
	    else
			if(ORIENTATION_MODE.equals("landscape2"))
			{
                orientationImage.setImageDrawable(res.getDrawable(R.drawable.landscape2));
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
/*
 * Cuando pulso en el botón de orientación en el bottompanel se pasa de auto a lock landscape, de lock landscape a lock portrait, de lock portrait a lock landscape invertido y de ahí otra vez a auto
 */
	orientationImage.setOnClickListener(new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v) 
    	{	    	
	    	clickAnimation(v, null);

			String ORIENTATION_MODE = preferences.getString("ORIENTATION_MODE", "auto");
			if(ORIENTATION_MODE.equals("auto"))
			{
		    	orientationImage.setImageDrawable(res.getDrawable(R.drawable.landscape1));
		    	layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                preferences.putString("ORIENTATION_MODE", "landscape1");
				wm.updateViewLayout(layoutParent, layoutParams);
				Toast.makeText(c, res.getString(R.string.ol), Toast.LENGTH_SHORT).show();
			}
			else 
				if(ORIENTATION_MODE.equals("landscape1")) 
	    			{
			    		orientationImage.setImageDrawable(res.getDrawable(R.drawable.portrait));
			    		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                	preferences.putString("ORIENTATION_MODE", "portrait");
				    	wm.updateViewLayout(layoutParent, layoutParams);				    	
				    	Toast.makeText(c, res.getString(R.string.op), Toast.LENGTH_SHORT).show();
					}
	    		else
	    			if(ORIENTATION_MODE.equals("portrait"))
				    {
	                	orientationImage.setImageDrawable(res.getDrawable(R.drawable.landscape2));
			            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			        	preferences.putString("ORIENTATION_MODE", "landscape2");
		            	wm.updateViewLayout(layoutParent, layoutParams);
		            	Toast.makeText(c, res.getString(R.string.ol2), Toast.LENGTH_SHORT).show();
				    }
				    else
				    	if(ORIENTATION_MODE.equals("landscape2"))
					    {
			        	    orientationImage.setImageDrawable(res.getDrawable(R.drawable.auto));
			        	    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			        	    preferences.putString("ORIENTATION_MODE", "auto");
			        	    wm.updateViewLayout(layoutParent, layoutParams); 
			                Toast.makeText(c, res.getString(R.string.ogfwb), Toast.LENGTH_SHORT).show();
					    }

    	}
    });

	RelativeLayout home = (RelativeLayout) bottomPanel.findViewById(R.id.home);
	home.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);
		// The home button reloads the same start page the constructor loads.
		webView.loadUrl("http://m.youtube.com");
	    }
	});

	RelativeLayout down = (RelativeLayout) bottomPanel.findViewById(R.id.down);
	RelativeLayout up = (RelativeLayout) upPanel.findViewById(R.id.up);
		    
	// For example, with heightPixels 1920, statusBar 48 and bp 80 (40 dp at density 2), p1 = 1792
	// and p2 = 1872.
	p1 = display.heightPixels - statusBar - bp;
	p2 = display.heightPixels - statusBar;

	// Hiding is done in two chained steps. The bottom panel first slides from p1 down to p2, and
	// then the small up panel slides from p2 up to p1. A cancelled first step still starts the
	// second one, so the panels never end up both hidden.
	down.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);

		preferences.putBoolean("BOTTOM_PANEL_VISIBLE", false);
		BOTTOM_PANEL_VISIBLE = false;

		ObjectAnimator bpGoDown = ObjectAnimator.ofFloat(bottomPanel, "y", p1, p2);
		bpGoDown.setDuration(tPanel);

		bpGoDown.addListener(new AnimatorListener()
		{
		    @Override
		    public void onAnimationStart(android.animation.Animator animation) {}
		    @Override 
		    public void onAnimationEnd(android.animation.Animator animation)
		    {
    				ObjectAnimator upGoUp = ObjectAnimator.ofFloat(upPanel, "y", p2, p1);
	    			upGoUp.setDuration(tPanel);
	    			upGoUp.start();
		    }
		    @Override
		    public void onAnimationCancel(android.animation.Animator animation)
		    {
			onAnimationEnd(animation);
		    }
		    	@Override 
			public void onAnimationRepeat(android.animation.Animator animation) {}	   
		});
		bpGoDown.start();
	    }
	});

	// This is the reverse sequence: the up panel leaves first and then the bottom panel rises to
	// p1. The visibility flag is saved before the animation starts.
	up.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);

		preferences.putBoolean("BOTTOM_PANEL_VISIBLE", true);
		BOTTOM_PANEL_VISIBLE = true;

		ObjectAnimator upGoDown = ObjectAnimator.ofFloat(upPanel, "y", p1, p2);
		upGoDown.setDuration(tPanel);

		upGoDown.addListener(new AnimatorListener()
		{
		    	@Override
		    	public void onAnimationStart(android.animation.Animator animation) {}
		    	@Override
		    	public void onAnimationEnd(android.animation.Animator animation)
		   	{
    				ObjectAnimator bpGoUp = ObjectAnimator.ofFloat(bottomPanel, "y", p2, p1);
				bpGoUp.setDuration(tPanel);
				bpGoUp.start();
		    	}
		    	@Override 
			public void onAnimationCancel(android.animation.Animator animation)
			{ 
				onAnimationEnd(animation); 
			}
		    	@Override 
			public void onAnimationRepeat(android.animation.Animator animation) {}
		});
		upGoDown.start();
	    }
	});
		    
	RelativeLayout minimize = (RelativeLayout) bottomPanel.findViewById(R.id.minimize);
	minimize.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);
		LayoutManager();
		iFloatingTouched();
	    }
	});

	RelativeLayout minimizeUp = (RelativeLayout) upPanel.findViewById(R.id.minimizeUp);
	minimizeUp.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);
		LayoutManager();
		iFloatingTouched();
	    }
	});

	RelativeLayout forward = (RelativeLayout) bottomPanel.findViewById(R.id.forward); 
	forward.setOnClickListener(new View.OnClickListener()
	{
	    @Override
            public void onClick(View v)
	    {
		clickAnimation(v, null);
		webView.goForward();
	    }
	});

	// The panels are placed without animation, according to the persisted visibility.
	if (BOTTOM_PANEL_VISIBLE) 
	    {
		bottomPanel.setY(p1);
		upPanel.setY(p2);
	    }
	else 
	    {
		bottomPanel.setY(p2);
		upPanel.setY(p1);
	    }

	// Children added later draw on top, so both panels overlay the web view.
	this.layout.addView(webView);
	this.layout.addView(bottomPanel);
	this.layout.addView(upPanel);

	layoutParent.addView(this.layout);
        layoutParent.addView(fullScreenLayout);
	// The window is always added with the container params. ShowFloating swaps in the floating
	// params afterwards when ADDED is false.
	wm.addView(layoutParent, layoutParams);      

	// Without a saved position, the floating window starts at the right edge at half the screen
	// height.
	floatingLayoutParams.x = preferences.getInt("x", display.widthPixels - size);
	floatingLayoutParams.y = preferences.getInt("y", display.heightPixels / 2);

	int OIM, actualOIM;
        // The default of -200 matches no rotation constant, so the rescale below is skipped when
        // nothing is stored.
        OIM = preferences.getInt("ORIENTATION_ICON_MODE", -200);
        actualOIM = wm.getDefaultDisplay().getRotation();

	// Stored position belongs to the other orientation: rescale it
	if (((OIM == Surface.ROTATION_0) || (OIM == Surface.ROTATION_180)) && ((actualOIM == Surface.ROTATION_90) || (actualOIM == Surface.ROTATION_270)) 
		|| 
	    ((OIM == Surface.ROTATION_90) || (OIM == Surface.ROTATION_270)) && ((actualOIM == Surface.ROTATION_0) || (actualOIM == Surface.ROTATION_180)))
        {
		float factorX = (float) floatingLayoutParams.x / (float) display.heightPixels,
	    		  factorY = (float) floatingLayoutParams.y / (float) display.widthPixels;

		boolean leftMargin = false, rightMargin = false;

		// With auto-dragging on, the window snaps to whichever side held its center. With it off,
		// an exact left or right edge is kept and any other x is scaled by factorX.
		if (autoDragging)
 		{
 			int center = floatingLayoutParams.x + size/2;
 	
 			if (center <= (display.heightPixels / 2)) leftMargin = true; else rightMargin = true;
 		}
 		else
 		{
	    		if (floatingLayoutParams.x == 0) leftMargin = true; else
	    			if (floatingLayoutParams.x == display.heightPixels - size) rightMargin = true; else floatingLayoutParams.x = (int) (factorX * display.widthPixels); 

	    	
	    	}

	    	if (leftMargin) floatingLayoutParams.x = 0; else
	    		if (rightMargin) floatingLayoutParams.x = display.widthPixels - size;
	    	
	    	floatingLayoutParams.y = (int) (factorY * display.heightPixels);
		}

        // These are final guards against positions past the screen: x falls back to the right edge
        // and y to half the height.
        if (floatingLayoutParams.x >= display.widthPixels) floatingLayoutParams.x = display.widthPixels - size;
        if (floatingLayoutParams.y >= display.heightPixels) floatingLayoutParams.y = display.heightPixels / 2;

        preferences.putInt("x", floatingLayoutParams.x);
        preferences.putInt("y", floatingLayoutParams.y);
		
        if (ADDED) ShowContainer(); else ShowFloating();
	}

    public void stopPlaying()
    {
    	// Reloading the page discards whatever it was playing.
    	webView.reload();
    }

    public void updateContainerTransparency()
    {
		containerTransparency = preferences.getFloat("containerTransparency", 1);
		// In floating mode the web view is kept at alpha 1, so the new value is applied only in
		// container mode, or later by ShowContainer.
		if (ADDED) webView.setAlpha(containerTransparency);
    }

    public void updateBottomPanelTransparency()
    {
        bottomPanelTransparency = preferences.getFloat("bottomPanelTransparency", 1);
        // The alpha is set directly on both panels, whichever mode is showing.
        bottomPanel.setAlpha(bottomPanelTransparency);
            upPanel.setAlpha(bottomPanelTransparency);
    }
	    
    public void updateBackButtonMinimizeWindow()
    {
		// Only the field is refreshed; the next back key press in the key listener reads it.
		backButtonMinimizeWindow = preferences.getBoolean("backButtonMinimizeWindow", true);
    }

    /**
     * Recomputes size and then sizeH from the stored setting. In container mode only
     * floatingLayoutParams are adjusted, for later use. In floating mode the views are resized and
     * the window is updated at once.
     */
    public void updateSize()
    {
		size = (preferences.getInt("size", 40) + 25) * unit;
		setSizeH(); 			
		// Container: only swap and clamp the floating params for later.
		if (ADDED) { adjustFloatingSize(); adjustFloatingToEdges(); } else setFloatingDimension();

		if (!ADDED) { wm.updateViewLayout(layoutParent, floatingLayoutParams); } 
        }

    /**
     * sizeH is size scaled by the portrait aspect ratio, the long side minus the status bar over
     * the short side, whatever the current rotation. For example, on 1080x1920 with statusBar 48
     * and size 130, (1872 / 1080) * 130 = 225.3, so sizeH = 225. The locals shadow the width and
     * height fields.
     */
    private void setSizeH()
    {
   		int height, width;

    		if (display.widthPixels < display.heightPixels) { height = display.heightPixels; width = display.widthPixels; } 
		else { height = display.widthPixels; width = display.heightPixels; }
    	    	
		sizeH = (int) (((float) (height - statusBar)/ (float) width) * size);
    }

    public void updateTransparency()
    {
		transparency = preferences.getFloat("transparency", 0.80f);

		// Transparency is applied to the whole floating view, so it is skipped in container mode,
		// where ShowContainer sets layout alpha to 1.
		if (!ADDED) layout.setAlpha(transparency);
    }

    public void updateAutoDragging()
    {
		autoDragging = preferences.getBoolean("autoDragging", true);

		// Turning it on snaps the floating window to the nearest edge right away.
		if (autoDragging && !ADDED) DragToEdge();
    }

    /**
     * Shrinks to zero while fading from the given alpha to 0. The pivot is left to the caller.
     */
    private AnimatorSet getHideAnimation(View v, int animationTime, float transparency)
    {
		ObjectAnimator a1 = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0f);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(v, "alpha", transparency, 0f);

		AnimatorSet hideAnimation = new AnimatorSet();		
		hideAnimation.setDuration(animationTime);
		hideAnimation.playTogether(a1, a2, a3);

		return hideAnimation;
    }
	    
    /**
     * The mirror of getHideAnimation: it grows from zero while fading in to the given alpha. The
     * pivot is left to the caller.
     */
    private AnimatorSet getShowAnimation(View v, int animationTime, float transparency)
    {
		ObjectAnimator a1 = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(v, "alpha", 0f, transparency);

		AnimatorSet showAnimation = new AnimatorSet();		
		showAnimation.setDuration(animationTime);
		showAnimation.playTogether(a1, a2, a3);

		return showAnimation;
    }

    /**
     * ADDED is flipped before the animation starts, so the touch and key handlers act on the new
     * mode right away. The current mode shrinks toward its bottom-right corner. When that
     * animation ends or is cancelled, the other mode is shown, and the new ADDED is persisted at
     * once.
     */
    private void LayoutManager()
    {
			if (!ADDED)
			{
		    		ADDED = true; 
		    
		    		layout.setPivotX(size);
		    		layout.setPivotY(sizeH);

		    		AnimatorSet hideFloating = getHideAnimation(layout, tFloating, transparency);

			    	hideFloating.addListener(new AnimatorListener()
			    	{
					@Override
					public void onAnimationStart(android.animation.Animator animation) {}
					@Override 
					public void onAnimationEnd(android.animation.Animator animation)
					{
						ShowContainer();
					}
					@Override
					public void onAnimationCancel(android.animation.Animator animation)
					{
						ShowContainer();
					}
					@Override 
					public void onAnimationRepeat(android.animation.Animator animation) {}	    
			    	});
				
			    	hideFloating.start();
			}
			else
			{
		    		ADDED = false;

		    		layout.setPivotX(display.widthPixels);
			    	// hardcoded statusBar
					layout.setPivotY(display.heightPixels - statusBar);

					AnimatorSet hideContainer = getHideAnimation(layout, tContainer, containerTransparency);

			    	hideContainer.addListener(new AnimatorListener()
			    	{
				    	@Override
				    	public void onAnimationStart(android.animation.Animator animation) {}
				    	@Override 
				   	public void onAnimationEnd(android.animation.Animator animation)
					{
					    ShowFloating();
					}
				    	@Override
				    	public void onAnimationCancel(android.animation.Animator animation)
					{ 
					    ShowFloating(); 
					}
				    	@Override 
				    	public void onAnimationRepeat(android.animation.Animator animation) {}
			    	});
				
			    	hideContainer.start();
			}

			preferences.putBoolean("ADDED", ADDED);
    }

    /**
     * Adjusts floatingLayoutParams first, then sizes every view in the tree to size x sizeH. The
     * bottom panel gets a 0x0 size, so it is not shown while floating.
     */
    private void setFloatingDimension()
    {
     	adjustFloatingSize();
    adjustFloatingToEdges();

		layoutParent.setLayoutParams(new WindowManager.LayoutParams(size, sizeH));		
      		fullScreenLayout.setLayoutParams(new RelativeLayout.LayoutParams(size, sizeH));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(size, sizeH));
    	    	webView.setLayoutParams(new FrameLayout.LayoutParams(size, sizeH));
		bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

	    // The initial scale is three times the floating width as a percent of the screen width,
	    // truncated before the multiply. For example, size 130 on width 1080 gives (int)(12.04) =
	    // 12, so the scale is 36.
	    float f = ((float) size / display.widthPixels);
         webView.setInitialScale( (int) (100 * f) * 3);
    }

    public void ShowFloating()
    {
		setFloatingDimension();

		webView.setAlpha(1);
		layout.setAlpha(transparency);

	    	// Overview mode and wide viewport are turned off in the floating window and back on by
	    	// ShowContainer.
	    	webView.getSettings().setLoadWithOverviewMode(false);
	    	webView.getSettings().setUseWideViewPort(false);
	
	    	wm.updateViewLayout(layoutParent, floatingLayoutParams);
	    
	    	// The pivot moves to the top-left corner, so the window grows out from its position.
	    	layout.setPivotX(0);
	    	layout.setPivotY(0);

	   	AnimatorSet showFloating = getShowAnimation(layout, tFloating, transparency);

	        showFloating.start();
    }

    private void setContainerDimension()
    {
		// Every view is sized to the full width and the height minus the status bar. This matches
		// the layoutParams built in the constructor.
		layoutParent.setLayoutParams(new WindowManager.LayoutParams(display.widthPixels, display.heightPixels - statusBar));		
    	    	fullScreenLayout.setLayoutParams(new RelativeLayout.LayoutParams(display.widthPixels, display.heightPixels - statusBar));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(display.widthPixels, display.heightPixels - statusBar));
    	    	webView.setLayoutParams(new FrameLayout.LayoutParams(display.widthPixels, display.heightPixels - statusBar));
		// Restores the panel width that setFloatingDimension set to 0.
		bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bp));
            webView.setInitialScale(100);
    }

    public void ShowContainer()
    {
		setContainerDimension();
				
		layout.setAlpha(1);
		webView.setAlpha(containerTransparency);
                bottomPanel.setAlpha(bottomPanelTransparency);

		    	    webView.getSettings().setLoadWithOverviewMode(true);
		    	    	webView.getSettings().setUseWideViewPort(true);

		// layoutParams carries the current orientation lock, so any lock set while floating takes
		// effect here.
		wm.updateViewLayout(layoutParent, layoutParams);
		
		layout.setPivotX(0);
		layout.setPivotY(0);
			
		AnimatorSet showContainer = getShowAnimation(layout, tContainer, containerTransparency);

		showContainer.start();
		}

    /**
     * Nothing is done while the chrome client reports a fullscreen video. Otherwise the panel
     * positions and container size are recomputed from the current metrics, and the full display
     * height is used when WANT_TO_BE_IN_FULLSCREEN is set. The view tree and window are resized
     * only in container mode.
     */
    public void changeOrientation()
    {
	if (!webChromeClient.isVideoFullscreen())
        {
    	    if (WANT_TO_BE_IN_FULLSCREEN)
    	    {
    	    	p1 = display.heightPixels - bp;
    		    p2 = display.heightPixels;
    			
    			    layoutParams.width = display.widthPixels;
    				layoutParams.height = display.heightPixels;
    	    	
    				width = display.widthPixels;
    	    		height = display.heightPixels;
    	    }
    	    else
	    { 
				// hardcoded statusBar, do better later!
	    	p1 = display.heightPixels - statusBar - bp;
	    		p2 = display.heightPixels - statusBar;

	    			layoutParams.width = display.widthPixels;
	    			layoutParams.height = display.heightPixels - statusBar;

		    width = display.widthPixels;
		    height = display.heightPixels - statusBar;    		
    	    }

	    		if (BOTTOM_PANEL_VISIBLE) 
				    {
					bottomPanel.setY(p1);
					upPanel.setY(p2);
				    }
			    else 
				    {
					bottomPanel.setY(p2);
					upPanel.setY(p1);
				    }

	    if (ADDED)
	    {
		layoutParent.setLayoutParams(new WindowManager.LayoutParams(layoutParams.width, layoutParams.height));		
		    fullScreenLayout.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
		    	layout.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
		    		webView.setLayoutParams(new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height));
		    			bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(layoutParams.width, bp));

		wm.updateViewLayout(layoutParent, layoutParams);
	    }
	}
    }

    /**
     * Rescales the floating position as if the metrics have already swapped width and height: the
     * old width is taken as heightPixels and the old height as widthPixels. Unlike the
     * constructor, it does not check a stored rotation first.
     */
    public void changeIconRotation()
    {
	float factorX = (float) floatingLayoutParams.x / (float) display.heightPixels,
    		  factorY = (float) floatingLayoutParams.y / (float) display.widthPixels;

	boolean leftMargin = false, rightMargin = false;

	if (autoDragging)
 	{
 		int center = floatingLayoutParams.x + size/2;
 	
 		if (center <= (display.heightPixels / 2)) leftMargin = true; else rightMargin = true;
 	}
 	else
 	{
	    		if (floatingLayoutParams.x == 0) leftMargin = true; else
	    			if (floatingLayoutParams.x == display.heightPixels - size) rightMargin = true; else floatingLayoutParams.x = (int) (factorX * display.widthPixels); 
	    	
	}
	    	
	    	floatingLayoutParams.y = (int) (factorY * display.heightPixels);

	    	// The floating size is swapped to match the new orientation. Views are resized only
	    	// when floating; in container mode only the params change.
	    	if (!ADDED)
	    	{
	    		setFloatingDimension();
	   	}
	   	else
	    	{
	    		adjustFloatingSize();
                adjustFloatingToEdges();
	    	}

	    	//Position floating in the x axis
	    	if (autoDragging)
 		{
 			if (leftMargin) floatingLayoutParams.x = 0; else 
			if (rightMargin) floatingLayoutParams.x = display.widthPixels - size;
 		}
	    	else
	    	{
	    		if (leftMargin) floatingLayoutParams.x = 0; else
	    			if (rightMargin) floatingLayoutParams.x = display.widthPixels - size; else floatingLayoutParams.x = (int) (factorX * display.widthPixels); 
	    	}

	 // The window gets the floating params only in floating mode; in container mode they are kept
	 // for the next ShowFloating.
	 if (!ADDED) wm.updateViewLayout(layoutParent, floatingLayoutParams);
    }

    /**
     * Swaps size and sizeH so the floating window is wider than tall in landscape and taller than
     * wide in portrait, then writes them into floatingLayoutParams.
     */
    private void adjustFloatingSize()
    {
    		boolean windowOrientationLandscape;
    		int oldSize, oldSizeH;

		// Equal width and height count as portrait. For example, 130x225 in landscape becomes
		// 225x130.
		windowOrientationLandscape = display.widthPixels > display.heightPixels;

	    	if (windowOrientationLandscape)
	    	{
			if (size < sizeH) 
		    	{
				oldSize = size;
				oldSizeH = sizeH;
		    		size = oldSizeH;
		    		sizeH = oldSize;	

			}
		    floatingLayoutParams.width = size;
		    floatingLayoutParams.height = sizeH;    
		} 
		else
	    	{
			if (size > sizeH) 
		    	{
				oldSize = size;
				oldSizeH = sizeH;

		    		size = oldSizeH;
		    		sizeH = oldSize;	    		
			}		
		    floatingLayoutParams.width = size;
		    floatingLayoutParams.height = sizeH;		
		} 
    }

    /**
     * The window is moved back when its right or bottom edge runs past the screen. For example,
     * with width 1080, x = 1000 and size 130, the overflow is 50, so x becomes 950. Only y is
     * persisted here.
     */
    private void adjustFloatingToEdges()
    {
	    int x = display.widthPixels - (floatingLayoutParams.x + size);
 	    	if (x < 0) floatingLayoutParams.x -= (Math.abs(x));
    	    	
	    int y = display.heightPixels - statusBar - (floatingLayoutParams.y + sizeH);
 	    	if (y < 0) floatingLayoutParams.y -= (Math.abs(y));
	    	
	    preferences.putInt("y", floatingLayoutParams.y);
    }

    public void FloatingTouched()
    {
		// The pivot is the window's center, so it shrinks in place to 90%.
		layout.setPivotX(size / 2);
		layout.setPivotY(sizeH / 2);

	    ObjectAnimator scaleFloatingX = ObjectAnimator.ofFloat(layout, "scaleX", 1, .9f);
		ObjectAnimator scaleFloatingY = ObjectAnimator.ofFloat(layout, "scaleY", 1, .9f);	

		AnimatorSet clicked = new AnimatorSet();
		clicked.setDuration(tTouch);
		clicked.playTogether(scaleFloatingX, scaleFloatingY);
		clicked.start();
    }

     public void FloatingReleased()
     {
	    // Always animates from 0.9, whatever the current scale is.
	    ObjectAnimator scaleFloatingX = ObjectAnimator.ofFloat(layout, "scaleX", .9f, 1f);
		ObjectAnimator scaleFloatingY = ObjectAnimator.ofFloat(layout, "scaleY", .9f, 1f);	

		AnimatorSet released = new AnimatorSet();
		released.setDuration(tTouch);
		released.playTogether(scaleFloatingX, scaleFloatingY);
		released.start();
     }

    /**
     * Shrinks the view to half size and back in sequence. setDuration on the outer set applies to
     * each half, so the whole animation takes about 240 ms. A listener, when given, fires after
     * both halves.
     */
    private void clickAnimation(View v, AnimatorListener am)
    {
		ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(v, "scaleX", 1, .5f);
		ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(v, "scaleY", 1, .5f);
		ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(v, "scaleX", .5f, 1);
		ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(v, "scaleY", .5f, 1);

		AnimatorSet f1 = new AnimatorSet();
		f1.playTogether(scaleX1, scaleY1);
		AnimatorSet f2 = new AnimatorSet();
		f2.playTogether(scaleX2, scaleY2);
		AnimatorSet f3 = new AnimatorSet();
		f3.playSequentially(f1, f2);

		if (am != null) f3.addListener(am);

		f3.setDuration(tClickIcon);
		f3.start();
    }
	    
    private void HideOption()
    {
		// Each call inflates and adds a new full-width strip 48 dp tall. HideWindow removes it, so
		// the two calls must pair up.
		exitChildHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());

		WindowManager.LayoutParams exitLayoutParams = new WindowManager.LayoutParams(
							   WindowManager.LayoutParams.MATCH_PARENT, 
							   exitChildHeight,
							   WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							   PixelFormat.TRANSPARENT);
		exitLayoutParams.gravity = Gravity.TOP | Gravity.START;
		exitLayoutParams.x = 0;
		exitLayoutParams.y = 0;
		exitLayout = (RelativeLayout) inflater.inflate(R.layout.exit_layout, null);		
		exitChild = (RelativeLayout) exitLayout.findViewById(R.id.exitChild); 
		text = (TextView) exitLayout.findViewById(R.id.text);

		wm.addView(exitLayout, exitLayoutParams);	

		// The strip's content slides in from above, starting at minus the screen height.
		ObjectAnimator tD = ObjectAnimator.ofFloat(exitChild, "y", -height, 0);
		tD.setDuration(tExitText);
		tD.start();

		// This width is used by the touch hit test and is set only here, so long mode must have
		// called this method before the test runs.
		exitChildWidth = display.widthPixels / 4;
    }

    private void HideWindow(boolean destroy)
    {
		// The content slides back up. When the animation ends or is cancelled, the strip window is
		// removed and, if destroy is set, the app exits.
		ObjectAnimator tU = ObjectAnimator.ofFloat(exitChild, "y", 0, -height);
		tU.setDuration(tContainer);
		tU.addListener(new AnimatorListener()
		{			
		    @Override
		    public void onAnimationStart(android.animation.Animator animation) {}
		    @Override
		    public void onAnimationEnd(android.animation.Animator animation) 
		    {
			exitChild = null;			
			wm.removeView(exitLayout);
		
			if(destroy) iExitApp();
		    }
		    @Override
		    public void onAnimationCancel(android.animation.Animator animation) 
		    {
			onAnimationEnd(animation);
		    }
		    @Override public void onAnimationRepeat(android.animation.Animator animation) {}
		    
		});
		tU.start();
    }

    /**
     * Moves the window to the nearer side with constant acceleration over 250 ms, so that x(t) =
     * startX + a * t² / 2 covers the remaining distance exactly. For example, from x = 300 toward
     * the left, a = -600 / 62500 = -0.0096, and at t = 250 the position is 300 - 300 = 0.
     */
    private void DragToEdge()
    {
		int center = floatingLayoutParams.x + size/2;
		boolean left;
	
		if (center <= (display.widthPixels / 2)) left = true; else left = false;

		double acceleration = 0;
	
		if (left) { acceleration -= floatingLayoutParams.x * 2 / Math.pow(250, 2); } 
		else { acceleration = (display.widthPixels - floatingLayoutParams.x - size) * 2 / Math.pow(250, 2); }
	
		final double facceleration = acceleration;

		final Handler handler = new Handler();

		final Runnable r = new Runnable()
		{
		    	int startX = floatingLayoutParams.x;
	    		long startTime = 0, currentTime, timeCounter;
				    @Override
				    public void run() 
		    	{		    
					// The first run only records the start time; timeCounter is still 0 then, so
					// it reposts. Each later run steps every 5 ms, with elapsed time capped at
					// 250.
					if (startTime == 0) startTime = System.currentTimeMillis(); else
			    	{
						currentTime = System.currentTimeMillis();
						timeCounter = currentTime - startTime;
							if (timeCounter > 250) { timeCounter = 250; }


        				floatingLayoutParams.x = (int) (startX + facceleration * Math.pow(timeCounter, 2)/2);

						wm.updateViewLayout(layoutParent, floatingLayoutParams);
		    		}
	
			    if (timeCounter < 250) handler.postDelayed(this, 5); 
			    	else
			    	{
						// Ends exactly on the edge, using the width field refreshed at the last
						// press or orientation change, and saves the final position.
						handler.removeCallbacks(this);
										
						if (left) 
						{
						    floatingLayoutParams.x = 0;
						}
						else 
						{
   							floatingLayoutParams.x = width - size;
						}

						wm.updateViewLayout(layoutParent, floatingLayoutParams);

						preferences.putInt("x", floatingLayoutParams.x);
						preferences.putInt("y", floatingLayoutParams.y);
			    	}
			}
		};

		handler.post(r);
    }

    private class InsideWebViewClient extends WebViewClient
    {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
			// Every URL is loaded into this same view, and returning true stops the default
			// handling.
			view.loadUrl(url);
		        return true;
        }
    }

    private void iFloatingTouched()
    {
		// Sends the "floatingTouched" command to the background service.
		Intent i = new Intent(c, BackgroundPlayerService.class);
		i.putExtra("command", "floatingTouched");
		c.startService(i);
    }	    

    public boolean isVideoFullscreen()
    {
		return webChromeClient.isVideoFullscreen();
    }

    public void notificationTouched()
    {
		// Switches modes unless a video is showing fullscreen.
		if (!webChromeClient.isVideoFullscreen()) LayoutManager();
    }

    private void iExitApp()
    {
		// Asks the service to exit, then broadcasts the hidden-window action.
		Intent i = new Intent(c, BackgroundPlayerService.class);
		i.putExtra("command", "exitApp");
		c.startService(i);

		iSendBroadcast();
    }

    private void iSendBroadcast()
    {
		Intent i = new Intent();
		i.setAction("hiddenWindow");
		c.sendBroadcast(i);
    }

    public void destroy()
    {
		// While a fullscreen video is showing, the first child of fullScreenLayout is removed
		// before the window goes away.
		if(webChromeClient.isVideoFullscreen()) fullScreenLayout.removeViewAt(0);  
        webView.loadUrl("about:blank");
		wm.removeView(layoutParent);
    }
}
