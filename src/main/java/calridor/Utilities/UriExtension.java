package calridor.Utilities;

import android.net.Uri;
import android.provider.DocumentsContract;

public class UriExtension {

    /**
     * The path that a document-tree Uri names on its volume: "primary:Pictures/OMatic" gives
     * "Pictures/OMatic".
     */
    public static String getPathFromDocumentTree(String treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri));
        return documentId.substring(documentId.indexOf(':') + 1);
    }
}
