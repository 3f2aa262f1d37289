/*
 * Three-page how-to screen held in a ViewFlipper. Every touch on the activity goes to a
 * GestureDetector. A fast horizontal fling calls switchHowto, which moves one page with slide
 * animations and then repaints three dot indicators to mark the current page. The close button
 * finishes the activity.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;

public class TutorialActivity extends Activity implements View.OnClickListener {

    public static final String TAG = TutorialActivity.class.getSimpleName();
    /**
     * Static, so the four slide animations are built once when the class loads and shared by every
     * instance.
     */
    private static final Animation inFromLeft = Utils
            .inFromLeftAnimation();
    private static final Animation outToRight = Utils
            .outToRightAnimation();
    private static final Animation inFromRight = Utils
            .inFromRightAnimation();
    private static final Animation outToLeft = Utils
            .outToLeftAnimation();

    private ViewFlipper viewFlipper;
    private GestureDetector mGestureDetector;

    private ImageView mImgNavi1, mImgNavi2, mImgNavi3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_howto);

        initView();

        // ジェスチャー検知用
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
    }

    private void initView() {

        findViewById(R.id.howto_close).setOnClickListener(this);

        mImgNavi1 = (ImageView) findViewById(R.id.dot_1);
        mImgNavi2 = (ImageView) findViewById(R.id.dot_2);
        mImgNavi3 = (ImageView) findViewById(R.id.dot_3);

        // The first dot starts green to match the flipper's initially displayed first child.
        mImgNavi1.setImageResource(R.drawable.dot_green);

        viewFlipper = (ViewFlipper) findViewById(R.id.howto_flipper);

        // 独自フォントを設定
        ((TextView) findViewById(R.id.howto_howto_title1)).setTypeface(Utils
                .getInstance().getFont(true));
        ((TextView) findViewById(R.id.howto_howto_title2)).setTypeface(Utils
                .getInstance().getFont(true));
        ((TextView) findViewById(R.id.howto_howto_title3)).setTypeface(Utils
                .getInstance().getFont(true));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.howto_close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 使い方画面のページを切り替える
     */
    private void switchHowto(boolean isNext) {
        // Pages run from 0 to 2. Asking for next on page 2, or for previous on page 0, changes no
        // page, but the dots are still repainted.
        if (isNext && viewFlipper.getDisplayedChild() != 2) {

            viewFlipper.setInAnimation(inFromRight);
            viewFlipper.setOutAnimation(outToLeft);

            viewFlipper.showNext();
        } else if (!isNext && viewFlipper.getDisplayedChild() != 0) {

            viewFlipper.setInAnimation(inFromLeft);
            viewFlipper.setOutAnimation(outToRight);

            viewFlipper.showPrevious();
        }

        // All dots are reset to gray first, so that exactly one is green after the check below.
        mImgNavi1.setImageResource(R.drawable.dot_gray);
        mImgNavi2.setImageResource(R.drawable.dot_gray);
        mImgNavi3.setImageResource(R.drawable.dot_gray);

        // Page 0 lights the first dot and page 2 the third; any other page, which here can only be
        // page 1, lights the second.
        if (viewFlipper.getDisplayedChild() == 0) {
            mImgNavi1.setImageResource(R.drawable.dot_green);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            mImgNavi3.setImageResource(R.drawable.dot_green);
        } else {
            mImgNavi2.setImageResource(R.drawable.dot_green);
        }
    }

    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            final float xVelocity = Math.abs(velocityX);
            final float yVelocity = Math.abs(velocityY);
            boolean result = false;

            // The fling must be mostly horizontal and faster than 300 pixels per second. For
            // example, velocityX -800 and velocityY 200 pass, and since the finger moved left
            // (e1.x > e2.x) the next page is shown.
            if (xVelocity > yVelocity && xVelocity > 300f) {
                if (e1.getX() < e2.getX()) {
                    // To right.
                    switchHowto(false);
                } else {
                    // To left.
                    switchHowto(true);
                }
                result = true;
            }

            return result;
        }
    };

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns the detector's result, so a touch counts as handled only when a qualifying fling
        // was recognized.
        return mGestureDetector.onTouchEvent(event);
    }
}
