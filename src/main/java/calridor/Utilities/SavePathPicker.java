package calridor.Utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the folder picked for saving.
 */
public class SavePathPicker {

    /**
     * @return the picked document-tree Uri, or null when there is none
     */
    public static Uri onActivityResult(Activity activity, int requestCode, Intent data) {
        return data == null ? null : data.getData();
    }
}
