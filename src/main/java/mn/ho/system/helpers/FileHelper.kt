/*
 * Searches the file tree for files whose names contain a given text, and reads file paths and
 * names from content and file URIs through the content resolver. It also splits a path string into
 * its last segment, that segment without its extension, and the extension. getFileTitle and
 * getFileExtension both work on the result of getFileName. No state is kept between calls.
 */
package mn.ho.system.helpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.util.Locale

object FileHelper {
    fun searchFullSDCard(match: String): List<File> {
        val matches: MutableList<File> = ArrayList<File>()
        // The search starts at the root of external storage, and every file below it is checked.
        val aFile: File = Environment.getExternalStorageDirectory()
        findMatch(matches, aFile, match)
        return matches
    }

    fun searchFromDirectory(match: String, dir: File): List<File> {
        val matches: MutableList<File> = ArrayList<File>()
        findMatch(matches, dir, match)
        return matches
    }

    /**
     * Walks the tree depth first and adds to matches as it goes. A null listFiles result, such as
     * for an unreadable directory, is skipped. Only file names are tested, never directory names.
     * The test is a case-insensitive substring check in the default locale, so an empty match
     * accepts every file.
     */
    private fun findMatch(matches: MutableList<File>, curDir: File, match: String) {
        val aFiles: Array<File>? = curDir.listFiles()
        if (aFiles != null) for (aFile in aFiles) {
            if (aFile.isDirectory()) {
                findMatch(matches, aFile, match)
            } else {
                if (aFile.getName().lowercase(Locale.getDefault())
                        .contains(match.lowercase(Locale.getDefault()))) {
                    matches.add(aFile)
                }
            }
        }
    }

    fun getRealPathFromUri(context: Context, contentUri: Uri): String {
        var cursor: Cursor? = null
        return try {
            // Only the MediaStore DATA column is asked for. Its value is read from the first row,
            // and the cursor is closed in the finally block.
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null)
                    ?: throw NullPointerException()
            val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(column_index)
        } finally {
            cursor?.close()
        }
    }

    fun getPathAsUri(filePath: String): Uri {
        return Uri.parse(filePath)
    }

    fun getFileNameByUri(context: Context, uri: Uri?): String {
        var fileName = "unknown"
        if (uri != null) {
            var uriString: String? = uri.getScheme()
            if (uriString!!.compareTo("content") == 0) {
                val cursor: Cursor? = context.getContentResolver()?.query(uri, null, null, null, null)
                cursor ?: throw NullPointerException()
                if (cursor.moveToFirst()) {
                    uriString = cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                    val uri2: Uri? = getPathAsUri(uriString)
                    uri2 ?: throw NullPointerException()
                    fileName = uri2.getLastPathSegment()
                }
                cursor.close()
            } else if (uriString!!.compareTo("file") == 0) {
                fileName = uri.getLastPathSegment()
            } else {
                fileName += "_" + uri.getLastPathSegment()
            }
        }
        return fileName
    }

    /**
     * Extract file name from url
     */
    fun getFileName(url: String): String {
        var url: String? = url
        // Keeps the text after the last slash, so "a/b/c.txt" becomes "c.txt" and "a/" becomes "".
        // A name with no slash is returned whole.
        var index: Int = url!!.lastIndexOf("/")
        if (index >= 0) {
            url = url.substring(index + 1)
        }
        return url
    }

    /**
     * Extract file name from url and set it without extension
     */
    fun getFileTitle(url: String): String {
        var title: String? = getFileName(url)
        // Cuts at the last dot of the name, so "d/x.tar.gz" becomes "x.tar" and ".hidden" becomes
        // "".
        val index: Int = title!!.lastIndexOf(".")
        if (index >= 0) {
            title = title.substring(0, index)
        }
        return title ?: ""
    }

    fun getFileExtension(url: String): String {
        val title: String = getFileName(url)
        // Only the last path segment is searched, so "a.b/c" has no extension and gives "". The
        // returned extension keeps its dot, so "b.png" gives ".png".
        val index: Int = title.lastIndexOf(".")
        return if (index < 0) {
            ""
        } else {
            title.substring(index)
        }
    }
}
