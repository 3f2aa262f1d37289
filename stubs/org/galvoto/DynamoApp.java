/*
 * Stand-in for the game engine's Application (org.galvoto.DynamoApp). The real one belongs to the
 * native Lua engine, which is not in the tree; this one is a plain Application that loads no
 * native library and only keeps the application context for ResourceManager.
 */
package org.galvoto;

import android.app.Application;
import android.content.Context;

public class DynamoApp extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
