/*
 * Loads bitmaps, files, bytes and text from Android assets, classpath resources, app resources and
 * image-picker results, through one stateless object. The bitmap loaders decode an asset, then
 * redraw it through a scaling Matrix. The file helpers write a resource or a captured image into a
 * temporary file with the stream copiers, which move bytes in 1024-byte chunks. Resource lookups
 * go through AppConfig.resources and AppConfig.application, which must be set before any call or
 * the !! throws.
 */
package mn.ho.system.helpers

import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL

import mn.ho.system.constants.DeviceConstants
import mn.ho.system.core.AppConfig

object ResourceHelper {
    /**
     * Scales the decoded asset by independent X and Y factors; the defaults of 1.0 keep the size.
     * The return inside finally hands back whatever bitmap holds, so if scaling throws, the
     * unscaled decoded bitmap is returned and the exception is not passed on.
     */
    fun getBitmapFromAssetWithScale(
        path: String,
        assetManager: AssetManager,
        scaleX: Float = 1.0F,
        scaleY: Float = 1.0F
    ): Bitmap {
        var bitmap: Bitmap
        bitmap = assetManager.open(
            path
        ).use { BitmapFactory.decodeStream(it) }
        try {
            val matrix = Matrix()
            matrix.postScale(scaleX, scaleY)
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            return bitmap
        }
    }

    fun getBitmapFromAsset(path: String, assetManager: AssetManager, targetWidth: Int = 0, targetHeight: Int = 0): Bitmap {
        var bitmap: Bitmap
        bitmap = assetManager.open(
            path
        ).use { BitmapFactory.decodeStream(it) }
        try {
            val matrix = Matrix()
            // Scales to an exact size only when both targets are positive. For example, a 200x100
            // asset with a 50x50 target gets factors 0.25 and 0.5. Otherwise the identity matrix
            // makes createBitmap keep the original size.
            if (targetWidth > 0 && targetHeight > 0)
                matrix.postScale(
                    targetWidth.toFloat() / bitmap.width,
                    targetHeight.toFloat() / bitmap.height
                )
            else
                matrix.postScale(
                    1.0F,
                    1.0F
                )
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            return bitmap
        }
    }

    /**
     * Treats the string resource behind drawableId as a classpath path and copies that entry into
     * a temp file named after its title and extension. Any exception, including createTempFile
     * rejecting a prefix under three characters, is logged and yields null, though a temp file may
     * already exist by then.
     */
    fun getDrawableFile(drawableId: Int): File? {
        var file: File? = null
        try {
            val drawableUrl = getUrl(drawableId)
            file = File.createTempFile(
                FileHelper.getFileTitle(drawableUrl.file),
                FileHelper.getFileExtension(drawableUrl.file)
            )
            copyStream(drawableUrl.openStream(), FileOutputStream(file!!))
        } catch (readException: Exception) {
            Log.e("*ResourceHelper", "Алдаа getDrawableFile(drawableId: Int): File?: ", readException)
        }
        return file
    }

    /**
     * For camera results, uses the thumbnail in the "data" extra when there is no URI, else loads
     * the full image through MediaStore, and writes it as a JPEG of quality 75. For file picks, it
     * resolves the URI to a file path. Other request codes return null.
     */
    fun getIntentFile(data: Intent, requestCode: Int): File? {
        var file: File? = null
        try {
            if (requestCode == DeviceConstants.IMAGE_FROM_CAMERA) {
                val bmp = if (data.data == null) {
                    data.extras!!["data"] as Bitmap
                } else {
                    MediaStore.Images.Media.getBitmap(AppConfig.application!!.contentResolver, data.data)
                }
                if (bmp != null) {
                    file = File.createTempFile("photo", ".jpg")
                    val os = FileOutputStream(file!!)
                    // Inside this branch the repeated check is always true, so the bitmap is
                    // always compressed.
                    if (requestCode == DeviceConstants.IMAGE_FROM_CAMERA) bmp.compress(Bitmap.CompressFormat.JPEG, 75, os)
                    os.flush()
                    os.close()
                }
            } else if (requestCode == DeviceConstants.IMAGE_FROM_FILES) {
                val selectedImage = data.data
                if (selectedImage != null)
                    file = File(
                        FileHelper.getRealPathFromUri(
                            AppConfig.application!!.baseContext,
                            selectedImage
                        )
                    )
            }
        } catch (readException: Exception) {
            Log.e("*ResourceHelper", "Алдаа getIntentFile(data: Intent, requestCode: Int): File?: ", readException)
        }
        return file
    }

    /**
     * Buffers the whole stream in memory and closes the input once the end is reached.
     */
    fun copyStream(ins: InputStream): ByteArrayOutputStream {
        val buff = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // количество прочитанных байт
        var len: Int
        // also() stores the byte count before the comparison; -1 marks end of stream, and a short
        // read writes only len bytes.
        while (ins.read(buffer, 0, buffer.size).also { len = it } != -1) {
            buff.write(buffer, 0, len)
        }
        ins.close()
        return buff
    }

    /**
     * Closes both streams; an exception during the copy is logged.
     */
    fun copyStream(ins: InputStream, out: OutputStream) {
        try {
            val buffer = ByteArray(1024)
            // количество прочитанных байт
            var len: Int
            while (ins.read(buffer, 0, buffer.size).also { len = it } != -1) {
                out.write(buffer, 0, len)
            }
            out.flush()
        } catch (copyException: Exception) {
            Log.e("*ResourceHelper", "Алдаа copyStream(ins: InputStream, out: OutputStream): ", copyException)
        } finally {
            out.close()
            ins.close()
        }
    }

    // Unlike copyStream, leaves both streams open
    fun copyStreamOnly(ins: InputStream, out: OutputStream) {
        // Exceptions are logged, not thrown, so the caller cannot tell a partial copy from a full
        // one and must close both streams itself.
        try {
            val buffer = ByteArray(1024)
            // количество прочитанных байт
            var len: Int
            while (ins.read(buffer, 0, buffer.size).also { len = it } != -1) {
                out.write(buffer, 0, len)
            }
        } catch (copyException: Exception) {
            Log.e("*ResourceHelper", "Алдаа copyStreamOnly(ins: InputStream, os: OutputStream): ", copyException)
        }
    }

    /**
     * FileOutputStream creates or truncates the target. If the source is missing, FileInputStream
     * throws to the caller before any copy starts.
     */
    fun copyFile(from: File, to: File) {
        copyStream(FileInputStream(from), FileOutputStream(to))
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes "ab".
     * Decoding uses the platform default charset.
     */
    fun readStream(inputStream: InputStream): String {
        val reader = BufferedReader(
            InputStreamReader(
                inputStream
            )
        )
        val stringBuilder = StringBuilder()
        var line: String?
        do {
            line = reader.readLine()
            if (line != null)
                stringBuilder.append(line)
        } while (line != null)
        reader.close()
        return stringBuilder.toString()
    }

    /**
     * The leading "/" makes the string resource's value a path from the classpath root rather than
     * from this class's package.
     */
    fun getUrl(resourceId: Int): URL {
        val resourceName = getString(resourceId)
        return ResourceHelper::class.java.getResource("/" + resourceName)
    }

    fun getInputStream(resourceId: Int): InputStream {
        val resourceName = getString(resourceId)
        return ResourceHelper::class.java.getResourceAsStream("/" + resourceName)
    }

    fun getStreamBuffer(ins: InputStream): ByteArray {
        return copyStream(ins).toByteArray()
    }

    /**
     * Returns every byte of the classpath entry named by the string resource.
     */
    fun getResourceBuffer(resourceId: Int): ByteArray {
        return getStreamBuffer(getInputStream(resourceId))
    }

    fun getResourceType(resourceId: Int): String {
        return AppConfig.resources !!.getResourceTypeName(resourceId)
    }

    fun getResourceEntryName(resourceId: Int): String {
        return AppConfig.resources !!.getResourceEntryName(resourceId)
    }

    /**
     * Returns the full "package:type/entry" form, unlike getResourceEntryName, which returns only
     * the entry.
     */
    fun getResourceName(resourceId: Int): String {
        return AppConfig.resources !!.getResourceName(resourceId)
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    fun getResourceId(name: String, type: String = "drawable"): Int {
        return AppConfig.resources !!.getIdentifier(name, type, AppConfig.application!!.packageName)
    }

    fun getString(resourceId: Int): String {
        return AppConfig.resources !!.getString(resourceId)
    }

    /**
     * An unknown name resolves to id 0, and getString then throws Resources.NotFoundException.
     */
    fun getString(name: String): String {
        val resourceId = AppConfig.resources !!.getIdentifier(name, "string", AppConfig.application!!.packageName)
        return AppConfig.resources !!.getString(resourceId)
    }

    fun getStringArray(resourceId: Int): Array<String> {
        return AppConfig.resources !!.getStringArray(resourceId)
    }

    fun getStringArray(name: String): Array<String> {
        val resourceId = AppConfig.resources !!.getIdentifier(name, "array", AppConfig.application!!.packageName)
        return AppConfig.resources !!.getStringArray(resourceId)
    }

    /**
     * When value is not null, openRawResource uses it to hold the resource's data.
     */
    fun getRawResource(resourceId: Int, value: TypedValue? = null): InputStream {
        return AppConfig.resources !!.openRawResource(resourceId, value)
    }
}
