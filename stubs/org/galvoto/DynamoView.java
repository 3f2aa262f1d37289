/*
 * Stand-in for the game engine's view (native Lua engine, not in the tree). Skeleton: filled in by
 * the game-play work.
 */
package org.galvoto;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class DynamoView extends View {

    public interface MessageObserver {
        void onDynamoMessage(String key, Object value);
    }

    public static class Renderer {
        public MessageObserver msgObserver;
    }

    public static float ratioW = 1f;
    public static float ratioH = 1f;

    public final Renderer renderer = new Renderer();
    public float scrW;
    public float scrH;
    public float gameW = 480;
    public float gameH = 800;
    public boolean isGameStarted;

    public DynamoView(Context context) {
        super(context);
    }

    public void initGameData(JSONObject data) {
        isGameStarted = true;
    }

    public void quitGame() {
        isGameStarted = false;
    }

    public void gyroscopeChange(float pitch, float roll, float azimuth) {
    }
}
