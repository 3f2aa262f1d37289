/*
 * Shows how many of 24 games the user has unlocked, fills the collection view, and offers a movie
 * selection panel. The panel starts hidden, is opened by the home button and is closed by its
 * close button. Each movie button unlocks at a threshold of unlocked games, and a click launches
 * GattaiVideoActivity with the movie number.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.view.GameCollectionView;

public class GameClcStartupActivity extends Activity implements View.OnClickListener {
    public static final String TAG = GameClcStartupActivity.class.getSimpleName();
    private GameCollectionView mCollectionView;
    private TextView           mTvNumGame        = null;
    private ImageButton        mHomeButton;
    private RelativeLayout     mMovieSelectLayout;
    /**
     * Keeps the activity as a Context for building the video intent.
     */
    protected Context          self              = this;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gameclcstartup);
        GeminiApp.getInstance().trackPageView("m-004");
        mCollectionView = (GameCollectionView) findViewById(R.id.gameclc_collection);
        initView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releasing the collection view is wrapped so that a failure during teardown is only
            // logged.
            mCollectionView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initView() {
        ((TextView) findViewById(R.id.gameclc_24)).setTypeface(Utils
                .getInstance().getFont(false));
        mTvNumGame = (TextView) findViewById(R.id.gameclc_gamenum);
        mTvNumGame.setTypeface(Utils.getInstance().getFont(false));
        mTvNumGame.setText(GeminiApp.getMyData().numOfUnlockGame + "");
        // At exactly 24 unlocked games the count and its "24" label are hidden and the completion
        // mark is shown instead.
        if (GeminiApp.getMyData().numOfUnlockGame == 24) {
            findViewById(R.id.gameclc_complete).setVisibility(View.VISIBLE);
            mTvNumGame.setVisibility(View.INVISIBLE);
            findViewById(R.id.gameclc_24).setVisibility(View.INVISIBLE);
        }
        mHomeButton = (ImageButton) findViewById(R.id.gameclc_homebt);
        mHomeButton.setOnClickListener(this);
        // Update view
        mCollectionView.updateView();
        // Movie select view
        mMovieSelectLayout = (RelativeLayout) findViewById(R.id.gameclc_movie_layout);
        mMovieSelectLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.movie_close).setOnClickListener(this);
        ImageButton mv1 = (ImageButton) findViewById(R.id.movie_1);
        ImageButton mv2 = (ImageButton) findViewById(R.id.movie_2);
        ImageButton mv3 = (ImageButton) findViewById(R.id.movie_3);
        mv1.setOnClickListener(this);
        mv2.setOnClickListener(this);
        mv3.setOnClickListener(this);
        // All three start disabled and are enabled by count. For example, 16 unlocked enables
        // movies 1 and 2 but not 3, and 8 through 15 enables only movie 1.
        mv1.setEnabled(false);
        mv2.setEnabled(false);
        mv3.setEnabled(false);
        if ( GeminiApp.getMyData().numOfUnlockGame >= 8) {
            mv1.setEnabled(true);
        }
        if ( GeminiApp.getMyData().numOfUnlockGame >= 16) {
            mv2.setEnabled(true);
        }
        if ( GeminiApp.getMyData().numOfUnlockGame == 24) {
            mv3.setEnabled(true);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.gameclc_homebt:
            // The home button opens the movie panel rather than leaving the screen.
            mMovieSelectLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.movie_1:
            // Each movie click is tracked with its number as the value before the player starts.
            GeminiApp.getInstance().trackEvent("show", "", "movie", 1);
            playMovie(1);
            break;
        case R.id.movie_2:
            GeminiApp.getInstance().trackEvent("show", "", "movie", 2);
            playMovie(2);
            break;
        case R.id.movie_3:
            GeminiApp.getInstance().trackEvent("show", "", "movie", 3);
            playMovie(3);
            break;
        case R.id.movie_close:
            mMovieSelectLayout.setVisibility(View.INVISIBLE);
            break;
        }
    }
    
    private void playMovie(int num){
        Intent i = new Intent()
        .setClass(self, GattaiVideoActivity.class);
        // GattaiVideoActivity reads this extra unconditionally, so every launch must include it.
        i.putExtra("video_number", num);
        startActivity(i);
    }
}
