package app.base.core.gallery

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object UriHelper {

    /**
     * The file path behind a file:// uri. Null when the uri resolves to no path.
     */
    fun getFilePath(context: Context, uri: Uri): String? {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else null
    }
}
