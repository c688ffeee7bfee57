/*
 * Stand-in for androidx.core's ContextCompat and FileProvider (an AAR that is not served here).
 * FileProvider is a working provider: it reads the <files-path>/<cache-path> entries of the XML
 * that its android.support.FILE_PROVIDER_PATHS meta-data names, gives content:// URIs for files
 * under them and opens those files for readers.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

object ContextCompat {
    /**
     * Always calls startForegroundService, while androidx's ContextCompat falls back to
     * startService below API 26.
     */
    @JvmStatic fun startForegroundService(ctx: Context, intent: Intent) { ctx.startForegroundService(intent) }
}

open class FileProvider : ContentProvider() {
    private var roots: Map<String, File> = emptyMap()

    override fun onCreate() = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        roots = readRoots(context, info.authority)
    }

    /**
     * The projection is ignored and both columns always come back; androidx's FileProvider returns
     * only the requested ones of these two columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension) ?: "application/octet-stream"

    /**
     * The mode is ignored and files always open read-only, while androidx's FileProvider opens
     * them in the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read only")
    /**
     * Deleting throws here, while androidx's FileProvider deletes the file and returns 1 on
     * success.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException("read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException("read only")

    private fun fileFor(uri: Uri): File {
        val root = roots[uri.pathSegments.firstOrNull()] ?: throw FileNotFoundException("no root for $uri")
        val f = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!f.path.startsWith(root.canonicalPath) || !f.isFile) throw FileNotFoundException(uri.toString())
        return f
    }

    companion object {
        @JvmStatic fun getUriForFile(ctx: Context, authority: String, file: File): Uri {
            val roots = readRoots(ctx, authority)
            val path = file.canonicalPath
            val (name, root) = roots.entries.firstOrNull { path.startsWith(it.value.canonicalPath + "/") }?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix(root.canonicalPath + "/"), "/")).build()
        }

        private fun readRoots(ctx: Context, authority: String): Map<String, File> {
            val info = ctx.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("no provider for $authority")
            val xml = info.loadXmlMetaData(ctx.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("missing android.support.FILE_PROVIDER_PATHS meta-data")
            val out = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) {
                    "files-path" -> ctx.filesDir
                    "cache-path" -> ctx.cacheDir
                    else -> null
                } ?: continue
                out[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "")
            }
            return out
        }
    }
}
