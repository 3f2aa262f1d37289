/*
 * Stand-in for the game engine's view (a native Lua engine behind org.galvoto.jni, not in the tree
 * and not rebuilt). It plays one plain game whatever game_name says: it reports "viewportSize" when
 * laid out and closes the loading dialog once the game runs; for ROUND_MS each touch scores TOUCH_POINTS, twice
 * that on the target (middle of the screen); then it sends "quit" with {"score", "log"}, the log
 * holding the touches as [ms, x, y] in game coordinates. Tilt (gyroscopeChange) moves the target.
 */
package org.galvoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import jp.zennolor.gemini.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamoView extends View {

    public interface MessageObserver {
        void onDynamoMessage(String key, Object value);
    }

    public static class Renderer {
        public MessageObserver msgObserver;

        void send(String key, Object value) {
            if (msgObserver != null) {
                msgObserver.onDynamoMessage(key, value);
            }
        }
    }

    public static final long ROUND_MS = 10000;
    public static final int TOUCH_POINTS = 10;
    public static final float TARGET_RADIUS = 60;

    public static float ratioW = 1f;
    public static float ratioH = 1f;

    public final Renderer renderer = new Renderer();
    public float scrW;
    public float scrH;
    public float gameW = 480;
    public float gameH = 800;
    public boolean isGameStarted;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONArray log = new JSONArray();
    private int score;
    private long startedAt;
    private float targetX = gameW / 2, targetY = gameH / 2;

    private final Runnable start = new Runnable() {
        public void run() {
            isGameStarted = true;
            startedAt = SystemClock.uptimeMillis();
            Utils.getInstance().dismisLoadingDialog();
            handler.postDelayed(end, ROUND_MS);
            invalidate();
        }
    };

    private final Runnable end = new Runnable() {
        public void run() {
            isGameStarted = false;
            JSONObject result = new JSONObject();
            try {
                result.put("score", score);
                result.put("log", log.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            renderer.send("quit", result.toString());
        }
    };

    public DynamoView(Context context) {
        super(context);
    }

    /** Takes {"game_name", "game_level", "game_extension": {"competitor_log"}} and starts a round. */
    public void initGameData(JSONObject data) {
        score = 0;
        log = new JSONArray();
        handler.post(start);
    }

    public void quitGame() {
        isGameStarted = false;
        handler.removeCallbacks(start);
        handler.removeCallbacks(end);
    }

    public void gyroscopeChange(float pitch, float roll, float azimuth) {
        targetX = Math.max(0, Math.min(gameW, gameW / 2 + roll * gameW / 180));
        targetY = Math.max(0, Math.min(gameH, gameH / 2 - pitch * gameH / 180));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.send("viewportSize", "[" + w + "," + h + "]");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isGameStarted || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return isGameStarted;
        }
        float x = event.getX() / ratioW;
        float y = event.getY() / ratioH;
        boolean hit = Math.hypot(x - targetX, y - targetY) <= TARGET_RADIUS;
        score += hit ? 2 * TOUCH_POINTS : TOUCH_POINTS;
        log.put(new JSONArray().put(SystemClock.uptimeMillis() - startedAt).put((int) x).put((int) y));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0x10, 0x30, 0x60));
        paint.setColor(Color.rgb(0xff, 0xc0, 0x20));
        canvas.drawCircle(targetX * ratioW, targetY * ratioH, TARGET_RADIUS * ratioW, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32 * ratioH);
        canvas.drawText(isGameStarted ? "" + score : "", 20 * ratioW, (gameH - 20) * ratioH, paint);
    }
}
