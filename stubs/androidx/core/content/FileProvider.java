/*
 * Stand-in for androidx.core.content.FileProvider (androidx.core is not served by the package
 * registries here): only getUriForFile, which OpenImageUtility calls.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * A content Uri of the given authority whose path names the file.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .path(file.getAbsolutePath()).build();
    }
}
