// Stand-in for the device's media scanner (host part, for Robolectric): Robolectric's records the paths and
// never calls back; this one indexes each file in the media store and calls back with its path and URI from a
// background thread, as the scanner service does.
package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (String path : paths) {
                Uri uri = MediaStoreProvider.index(context, path);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }).start();
    }
}
