// Stand-in for pocketsphinx's Assets: the served jar net.sf.jali:jali-cmusphinx:5prealpha has only
// the Java layer, and its native decoder cannot run on this JVM. Copies the app's assets under
// sync/ to <external files dir>/sync, where the recognizer reads them.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {

    private static final String SYNC_DIR = "sync";
    private final AssetManager assets;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null)
            throw new IOException("cannot get external files dir");
        externalDir = new File(appDir, SYNC_DIR);
        assets = context.getAssets();
    }

    public File syncAssets() throws IOException {
        if (!externalDir.isDirectory() && !externalDir.mkdirs())
            throw new IOException("cannot create " + externalDir);
        byte[] buffer = new byte[4096];
        for (String name : assets.list(SYNC_DIR)) {
            try (InputStream in = assets.open(SYNC_DIR + "/" + name);
                 OutputStream out = new FileOutputStream(new File(externalDir, name))) {
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        }
        return externalDir;
    }
}
