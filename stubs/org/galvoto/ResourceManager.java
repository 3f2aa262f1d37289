/*
 * Stand-in for the game engine's resource copier. The engine reads its game data (the Lua game
 * folders) from the app's storage; this copies whatever the app's assets hold under "games/" there.
 * The tree ships no game data, so with nothing to copy it returns at once.
 */
package org.galvoto;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceManager {
    private static final String ROOT = "games";

    public static void copyResources() throws IOException {
        if (DynamoApp.context == null) {
            return;
        }
        copy(DynamoApp.context.getAssets(), ROOT, new File(DynamoApp.context.getFilesDir(), ROOT));
    }

    private static void copy(AssetManager assets, String path, File dest) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            return;
        }
        dest.mkdirs();
        for (String name : names) {
            String child = path + "/" + name;
            String[] sub = assets.list(child);
            if (sub != null && sub.length > 0) {
                copy(assets, child, new File(dest, name));
                continue;
            }
            InputStream in = assets.open(child);
            OutputStream out = new FileOutputStream(new File(dest, name));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        }
    }
}
