/*
 * Shows a scrollable 2400 by 3500 map in which a translation-only matrix maps map coordinates to
 * the screen, and onDraw paints trees and game icons from the current user data at their mapped
 * positions. Touches feed a GestureDetector: scroll and fling shift the matrix within bounds
 * computed in onMeasure, a confirmed tap selects the game whose icon is near it or opens the
 * monitor item, and a press near the monitor plays its sound, all through the HomeHomeView given
 * to setHomeView. Game icons are decoded from assets on a thread pool into a map of weak
 * references, and each finished decode triggers a redraw.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;

public class CustomImageView extends ImageView {
	public static final String TAG = CustomImageView.class.getSimpleName();
	/**
	 * onMeasure sets scale 1, so only the translation entries (values 2 and 5) change when
	 * scrolling.
	 */
	private Matrix matrix;
	private float[] matrixValue;
    private int width, height;
    private int sW, sH;
    /**
     * Width of the map border that scrollBy keeps hidden off screen on every side.
     */
    private float SIZE_REDUNDANCE = 210;
    private float bmWidth, bmHeight;
    private float redundantYSpace;
    private float redundantXSpace;
    private Paint paint;
    private ExecutorService pool;
    /**
     * How much larger the map is than the view on each axis, set in onMeasure; scrollBy uses these
     * as the far scroll limits.
     */
    private float right, bottom;
    private GestureDetector mGestureDetector;
    private Handler mHandler;
    private long startScrollTime = 0;
     
    private float dX = 0.0f, dY = 0.0f;
     
    private Bitmap treeBitmap;
    /**
     * Icon cache keyed by asset path; weak references let the collector reclaim bitmaps, after
     * which onDraw loads them again.
     */
    private Map<String, WeakReference<Bitmap>> gameIcos;
	/**
	 * Map coordinates of the monitor object; a press within 100 pixels plays its sound and a tap
	 * within 140 opens its item.
	 */
	private Point monitorLocation = new Point(1152+42, 1672+18);
     
	private HomeHomeView mHomeView;
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Drops cached icons and stops the pool; startLoadBitmap creates a new pool if the view
		// loads icons again.
		gameIcos.clear();
		pool.shutdown();
	}

	public CustomImageView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        sharedConstructing(context); 
    } 

    public CustomImageView(Context context) { 
        super(context); 
        sharedConstructing(context); 
    }

	private class TouchListener implements  OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event goes to the gesture detector; returning true keeps the rest of the
			// gesture coming to this listener.
			mGestureDetector.onTouchEvent( event );
			if(event.getAction() == MotionEvent.ACTION_DOWN){
								
				float[] values = new float[9];
		        matrix.getValues(values);
		 
		        // touch position in map coordinates
		        int relX = (int)((event.getX() - values[2]) / values[0]);
		        int relY = (int)((event.getY() - values[5]) / values[4]);
		        if(Math.abs(relX - monitorLocation.x) < 100 &&  
		        		Math.abs(relY - monitorLocation.y) < 100){
		        	mHomeView.playMonitorSound();
		        }
			}
			return true;
		}		
	}
	
    private void sharedConstructing(Context context) { 
        super.setClickable(true); 
        matrix = new Matrix(); 
        // This starting translation is replaced when onMeasure centers the map.
        matrix.setTranslate(1f, 1f); 
        matrixValue = new float[9]; 
        setImageMatrix(matrix); 
        setScaleType(ScaleType.MATRIX); 
              
        setOnTouchListener(new TouchListener()); 
         
         
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mHandler = new Handler(); 
         
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTextSize(30);
        // Up to five icon decodes run at once.
        pool = Executors.newFixedThreadPool(5);
        // Pool threads write the map while the UI thread reads it.
        gameIcos = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
         
        // Fixed map size in pixels, used for centering and scroll limits instead of any drawable's
        // size.
        bmWidth = 2400;
        bmHeight = 3500;
        try (InputStream in = getContext().getAssets().open("tree.png")) {
			treeBitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        // Screen size, used by isInDrawView to skip icons that are off screen.
        Point p = Utils.getScreenSize(getContext());
        sW = p.x;
        sH = p.y;
    }     
     
    @Override 
    protected void onDraw(Canvas canvas) { 
        super.onDraw(canvas);     
        float[] old = new float[] {0, 0};
         
        if(GeminiApp.getMyData() == null)
        	return;
        	         
        // Draws one tree at each of the first treeCount entries of CommonData.treePosition, mapped
        // to screen coordinates.
        for (int i=0;i<GeminiApp.getMyData().treeCount;i++) {
        	old[0] = CommonData.treePosition[i].x;
        	old[1] = CommonData.treePosition[i].y;
            matrix.mapPoints(old);
            canvas.drawBitmap(treeBitmap, old[0], old[1], null);
        }
         
        int n = GeminiApp.getMyData().mGameList.size();
        for (int i=0;i<n;i++) {
        	if( GeminiApp.getMyData().mGameList.get(i) != null){
	        	old[0] = GeminiApp.getMyData().mGameList.get(i).position.x;
	        	old[1] =  GeminiApp.getMyData().mGameList.get(i).position.y;
	        	matrix.mapPoints(old);        		        	
	        	
	        	// Only icons whose 120 by 120 box overlaps the screen are drawn or loaded; an icon
	        	// not in the cache starts an asset load instead.
	        	if(isInDrawView(old, 120, 120))
	        	{
		        	WeakReference<Bitmap> rb = gameIcos.get(GeminiApp.getMyData().mGameList.get(i).icon_name);
		            if (rb != null && rb.get() != null) {
		            	Bitmap bm = rb.get();
		                canvas.drawBitmap(bm, old[0], old[1],  null);
		            } else {
		                startLoadBitmap(gameIcos, GeminiApp.getMyData().mGameList.get(i).icon_name);
		            }
	        	}
        	}
        }           
    }
     
    /**
     * True unless the box lies wholly left of, above, right of or below the screen: a point at
     * (-130, 50) with width 120 ends at x -10 and returns false.
     */
    public boolean isInDrawView(float[] point, float width, float height)
    {
    	boolean ret = false;
    	
    	float leftImage = point[0];
		float RightImage = point[0] + width;
		float TopImage = point[1];
		float BottomImage = point[1] + height;
		
		ret = !((RightImage < 0) || (BottomImage < 0) ||
				(leftImage > sW) || (TopImage > sH));
    	
    	return ret;
    }

    private void startLoadBitmap(final Map<String, WeakReference<Bitmap>> des, 
            final String bmName) {
        // The Thread is only used as a Runnable for the pool and is never started itself;
        // postInvalidate lets the worker ask for a redraw on the UI thread.
        final Thread th = new Thread(new Runnable() {
            public void run() {
                try (InputStream in = GeminiApp.appContext().getAssets().open(bmName)) {
                	Log.d(TAG, "Load bitmap : " + bmName);
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    des.put(bmName, new WeakReference<Bitmap>(bm));
                    postInvalidate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
 
        if (pool.isShutdown()) { // shut down when the view was detached
            pool = Executors.newFixedThreadPool(5);
        }
        pool.submit(th);
    }
     
    class GestureListener extends GestureDetector.SimpleOnGestureListener { 
        @Override 
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
            // The distances are previous minus current finger positions, and scrollBy negates them
            // so the map follows the finger.
            super.onScroll(e1, e2, distanceX, distanceY); 
            scrollBy(distanceX, distanceY); 
            return true; 
        } 
        @Override 
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	
        	showClickedPosition(e);
        	
            return false; 
        }         
         
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
            super.onFling(e1, e2, velocityX, velocityY); 
            boolean consumed = true; 
             
            // Multi-touch flings are ignored, and only speeds above 1300 pixels per second on
            // either axis move the map, by start minus end position.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) { 
                return false;
            } 
            float diffX = e1.getX() - e2.getX(); 
            float diffY = e1.getY() - e2.getY(); 
            if (Math.abs(velocityX) > 1300 || Math.abs(velocityY) > 1300) { 
                flingBy(diffX, diffY); 
            }  
            return consumed; 
        }         
    } 
         
    public void showClickedPosition(MotionEvent event)
    {
    	if(GeminiApp.getMyData() == null)
        	return;
    	
    	float[] values = new float[9];
        matrix.getValues(values);
 
        // touch position in map coordinates
        int relX = (int)((event.getX() - values[2]) / values[0]);
        int relY = (int)((event.getY() - values[5]) / values[4]);
         
        int n = GeminiApp.getMyData().mGameList.size();
        for (int i=0;i<n;i++) {
        	if (GeminiApp.getMyData().mGameList.get(i) == null)
        		continue;
        	int x0 = GeminiApp.getMyData().mGameList.get(i).position.x + 120;
        	int y0 = GeminiApp.getMyData().mGameList.get(i).position.y + 120;
        	 
			if( Math.abs(relX - x0 + 10) < 80
        			&& Math.abs(relY - y0 + 10) < 80)
        	{
				mHomeView.gameSelect(i);				
				invalidate();
				return;
        	}
        }
         
         
        if( Math.abs(relX - monitorLocation.x) < 140 &&  
        		Math.abs(relY - monitorLocation.y) < 140){
			mHomeView.showTaikenApp();
		}
        
        invalidate();
    }
     
    /**
     * Runs ten steps on the UI handler, counted by adding 50 to startScrollTime until it reaches
     * 500 past the start rather than by the clock. Each step scrolls by a third of dX and dY, then
     * shrinks them by a quarter, so diffX 300 moves 100, 75, 56.25 and so on, about 377 pixels in
     * total.
     */
    public void flingBy(final float x, final float y) { 
        startScrollTime = System.currentTimeMillis();  
        final long endTime = startScrollTime + 500; 
        dX = x; 
        dY = y;  
        mHandler.post(new Runnable() { 
            @Override 
            public void run() { 
                scrollBy(dX / 3, dY / 3); 
                startScrollTime += 50; 
                if (startScrollTime < endTime) { 
                    mHandler.post(this); 
                    //restitution
                    dX = dX * 3 / 4; 
                    dY = dY * 3 / 4; 
                } 
            } 
        }); 
    } 
     
    /**
     * Clamps the new translation so it stays between -210 and -(right - 210): with width 1080,
     * right is 1320, so x stays between -210 and -1110. From -300, a drag of -200 would reach
     * -100, so the step is cut to 90 and ends at -210.
     */
    public void scrollBy(float x, float y)
    {
        matrix.getValues(matrixValue); 
        float tranX = matrixValue[2]; 
        float tranY = matrixValue[5]; 
         
        float newTransX = -x; 
        float newTransY = -y; 
 		
        //validate boundary
        if (tranX + newTransX > -SIZE_REDUNDANCE) { 
            newTransX = -tranX - SIZE_REDUNDANCE; 
        } else if (tranX + newTransX < -right + SIZE_REDUNDANCE) { 
            newTransX = -(right + tranX - SIZE_REDUNDANCE); 
        }        
         
        if (tranY + newTransY > -SIZE_REDUNDANCE) { 
            newTransY = -tranY - SIZE_REDUNDANCE; 
        } else if (tranY + newTransY < -bottom + SIZE_REDUNDANCE) { 
            newTransY = -(bottom + tranY - SIZE_REDUNDANCE); 
        } 
         
        matrix.postTranslate(newTransX, newTransY);
        setImageMatrix(matrix); 
        invalidate(); 
    }
         
    @Override 
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
         
        // Each measure resets the matrix to center the map: width 1080 gives x translation (1080 -
        // 2400) / 2 = -660 and right = 1320, discarding any earlier scroll.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
         
        matrix.setScale(1f, 1f);
        setImageMatrix(matrix);
         
        redundantYSpace = height - bmHeight;
        redundantXSpace = width - bmWidth;
        redundantYSpace /= 2;
        redundantXSpace /= 2;
         
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        right = -(redundantXSpace * 2);
        bottom = -(redundantYSpace * 2);
         
        setImageMatrix(matrix); 
    }
     
	public void setHomeView(HomeHomeView homeHomeView) {
		mHomeView = homeHomeView;
	} 
}
