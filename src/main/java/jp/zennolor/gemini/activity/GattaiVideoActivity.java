/*
 * Streams one numbered movie chosen by the "video_number" extra in a VideoView with media
 * controls. A loading dialog stays up until the player reports either prepared or error, and one
 * play event is tracked per launch.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;

public class GattaiVideoActivity extends Activity {
    public static final String TAG = GattaiVideoActivity.class
            .getSimpleName();
    private VideoView          mVdView;
    private String server = "video.example/app";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_videoplayer);
        
        mVdView = (VideoView) findViewById(R.id.video_view);
        
        // Building the path from the number means 2 gives a URL ending in
        // "/movie/gattai_ver2.mp4". The extras must be present, as they are when playMovie starts
        // this screen.
        int num = getIntent().getExtras().getInt("video_number");
        String url = "http://" + server + "/movie/gattai_ver" + num + ".mp4";
        MediaController mediaController;
        mediaController = new MediaController(this);
        mVdView.setMediaController(mediaController);
        mVdView.setVideoPath(url);
        mVdView.requestFocus();
        mVdView.start();
        
        // The dialog opens after start() because preparation is asynchronous and the listeners
        // below close it.
        Utils.getInstance().createLoadingDialog(this, null);
        mVdView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.getInstance().dismisLoadingDialog();
                // Returning false leaves the error unhandled, so VideoView's own error handling
                // still runs after the dialog closes.
                return false;
            }
        });

        mVdView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Utils.getInstance().dismisLoadingDialog();
            }
        });

        GeminiApp.getInstance().trackEvent("play", "", "", 0);
    }

}
