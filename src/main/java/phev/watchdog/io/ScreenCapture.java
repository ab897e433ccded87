/*
 * Saves a PNG of the current activity window into a per-directory screens folder, then briefly
 * fades the content view as visual feedback. The Context passed to the constructor is kept and
 * cast to Activity only when a capture runs. Any error, including running out of memory, is
 * printed and swallowed.
 */
package phev.watchdog.io;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import app.util.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Implements screen capture with animation.
 */
public class ScreenCapture {
    private static final String TAG = ScreenCapture.class.getName();
    private DebugLogger LOG = DebugLogger.getInstance();

    private Context context;

    public ScreenCapture(Context context) {
        this.context = context;
    }

    /**
     * The context must be an Activity, or the cast fails. The image goes to
     * Downloads/<dirName>/screens/<baseFilename>, replacing any file of that name.
     */
    public void saveScreenshot(String dirName, String baseFilename) {
        try {
            View mView;

            // Access View find view using id
            mView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            View rootView = mView.getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The copy is taken while the cache is enabled, because disabling it on the next line
            // releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            OutputStream fout = null;
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + dirName);
            dir = new File(dir, "screens");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            LOG.logDebug(TAG, "Path is " + dir.getCanonicalPath());
            File file = new File(dir, baseFilename);

            fout = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 85 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fout);
                fout.flush();
            } finally {
                // Closes the stream even when compress or flush throws; the outer catch then
                // prints the error.
                fout.close();
            }
            LOG.logDebug(TAG, "Catpured screenshot as " + baseFilename);

            // Start animation on screen shot action
            Animation mAnimation = new AlphaAnimation(1, 0);
            mAnimation.setDuration(100);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.setRepeatCount(1);
            mAnimation.setRepeatMode(Animation.REVERSE);
            mView.startAnimation(mAnimation);

        } catch (Throwable e) {
            // File errors and out-of-memory errors are both caught here
            e.printStackTrace();
        }
    }
}
