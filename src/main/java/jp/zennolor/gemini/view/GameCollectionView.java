/*
 * Draws a collection screen of game icons laid out on a 480x800 design grid and scaled to the
 * actual canvas. Locked icons are decoded at construction, updateView swaps in unlocked icons for
 * games marked unlocked, and onDraw places them plus a mark beside three specific games. destroy
 * recycles every bitmap and nulls the list, so it must be the last call made on the view.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.logic.GeminiApp;

public class GameCollectionView extends ImageView {

	private float scaleX, scaleY;
	/**
	 * Design size that all hard-coded points refer to; for a 720x1200 canvas both scales become
	 * 1.5, so (327, 466) lands at (490.5, 699).
	 */
	private float originalW = 480, originalH = 800;

	private Bitmap disclaimerBitmap;

	/**
	 * Positions on the design grid; onDraw pairs index 0 with game 23, index 1 with game 15 and
	 * index 2 with game 7.
	 */
	private static Point[] disclaimerPoint = {
			new Point(327, 466), new Point(291, 484), new Point(255, 502)
	};

	private Paint paint;

	/**
	 * Index i holds the icon for game i, matching both icon resource arrays and mGameList.
	 */
	private ArrayList<Bitmap> mGameBitmap;


	public GameCollectionView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public GameCollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	public GameCollectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructing(context);
	}

	private void sharedConstructing(Context context) {
		super.setClickable(true);

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(30);

		mGameBitmap = new ArrayList<>();
		for (int i = 0; i < CommonData.gameCollectionIcoList_locked.length; i++) {
			mGameBitmap.add(BitmapFactory.decodeResource(GeminiApp.appContext().getResources(), CommonData.gameCollectionIcoList_locked[i]));
		}

		disclaimerBitmap = BitmapFactory.decodeResource(GeminiApp.appContext().getResources(), R.drawable.lb_disclaimer);
	}

	public void destroy() {
		disclaimerBitmap.recycle();
		disclaimerBitmap = null;

		for (int i = 0; i < mGameBitmap.size(); i++) {
			mGameBitmap.get(i).recycle();
		}
		mGameBitmap.clear();
		mGameBitmap = null;
	}

	public void updateView() {
		for (int i = 0; i < mGameBitmap.size(); i++) {
			// Assumes mGameList has at least as many entries as there are icons.
			if (GeminiApp.getMyData().mGameList.get(i).isUnlocked) {
				Bitmap p = BitmapFactory.decodeResource(GeminiApp.appContext().getResources(), CommonData.gameCollectionIcoList_unlocked[i]);
				mGameBitmap.set(i, p);
			}
		}

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Recomputed on every draw so a size change takes effect without extra state.
		scaleX = canvas.getWidth() / originalW;
		scaleY = canvas.getHeight() / originalH;

		if (GeminiApp.getMyData() != null) {
			for (int i = 0; i < CommonData.gameCollectionStartupPoint.length; i++) {
				Point p = CommonData.gameCollectionStartupPoint[i];
				// Order values are one-based, hence order - 1 below.
				int order = CommonData.gameCollectionStartupOrder[i];

				// Only the position is scaled; the bitmap is drawn at its decoded size.
				canvas.drawBitmap(mGameBitmap.get(order - 1), p.x * scaleX, p.y * scaleY, null);
			}

			// Disclaimer marks shown next to certain games once they are unlocked
			if (GeminiApp.getMyData().mGameList.get(23).isUnlocked) {
				canvas.drawBitmap(disclaimerBitmap, disclaimerPoint[0].x * scaleX, disclaimerPoint[0].y * scaleY, null);
			}
			if (GeminiApp.getMyData().mGameList.get(15).isUnlocked) {
				canvas.drawBitmap(disclaimerBitmap, disclaimerPoint[1].x * scaleX, disclaimerPoint[1].y * scaleY, null);
			}
			if (GeminiApp.getMyData().mGameList.get(7).isUnlocked) {
				canvas.drawBitmap(disclaimerBitmap, disclaimerPoint[2].x * scaleX, disclaimerPoint[2].y * scaleY, null);
			}
		}
	}
}
