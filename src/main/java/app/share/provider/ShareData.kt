/*
 * Holds one share request's text, link and picture sources, and turns those sources into bitmaps
 * or cached PNG files. Both image methods first try in-memory bytes, then a string that is either
 * an http(s) URL or an absolute file path. The path methods decode first and then write a PNG into
 * the cache directory's "share-cache" folder. The thumbnail path falls back to a scaled copy of
 * the main image. Equality and hashing compare arrays by content and leave out title and
 * description.
 */
package app.share.provider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * share data
 */
data class ShareData(
    val type: Int,
    val text: String?,
    val image: String?,
    val imageData: ByteArray?,
    val thumb: String?,
    val thumbData: ByteArray?,
    val url: String?,
    val title: String?,
    val description: String?,
) {
    /**
     * image
     */
    suspend fun decodeImage(): Bitmap {
        // Any failure yields a 1x1 ALPHA_8 bitmap: a throw, an invalid URL rejected by toHttpUrl,
        // or a decoder returning null. So callers never get null.
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                // Raw bytes win over the image string when both are set.
                if (imageData != null) {
                    return@withContext BitmapFactory.decodeByteArray(
                        imageData,
                        0,
                        imageData.size
                    )
                }
                image?.let {
                    // The "http" prefix also matches "https" URLs, and the stream is read on the
                    // IO dispatcher.
                    if (it.startsWith("http")) {
                        return@withContext it.toHttpUrl().toUrl().openStream().use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                    if (it.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(it)
                    }
                }
                // Reached when image is null or is neither a URL nor an absolute path; runCatching
                // catches the exception and turns it into the placeholder.
                throw RuntimeException("没有可用的图片")
            }
        }.getOrNull() ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)
    }

    /**
     * big image
     */
    suspend fun getImagePath(context: Context): String {
        val cachePath = File(context.cacheDir, "share-cache").also {
            it.mkdirs()
        }
        // Because decodeImage never fails, this method always writes a file, even if it only holds
        // the 1x1 placeholder.
        val bitmap = decodeImage()
        // The timestamp is the temp-file suffix, so names look like "big<random><millis>" with no
        // extension. Each call creates a new file.
        val bigFile =
            File.createTempFile("big", System.currentTimeMillis().toString(), cachePath)
        FileOutputStream(bigFile).use {
            // PNG is lossless, so the quality value 80 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
        }
        return bigFile.absolutePath
    }

    /**
     * thumb
     */
    suspend fun getThumbImage(): Bitmap? {
        // Unlike decodeImage, any failure here returns null. A thumb URL that cannot be fetched,
        // or thumb bytes that do not decode, give null rather than falling back to the main image.
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                if (thumbData != null) {
                    return@withContext BitmapFactory.decodeByteArray(
                        thumbData,
                        0,
                        thumbData.size
                    )
                }
                thumb?.let {
                    if (it.startsWith("http")) {
                        return@withContext it.toHttpUrl().toUrl().openStream().use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                    if (it.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(it)
                    }
                }
                // Reached only when thumbData is null and thumb is absent or unrecognized. The
                // main image is stretched to 100x100 without filtering, and a missing main image
                // becomes a 100x100 copy of the placeholder.
                Bitmap.createScaledBitmap(decodeImage(), 100, 100, false)
            }
        }.getOrNull()
    }

    /**
     * thumb
     */
    suspend fun getThumbPath(context: Context): String? {
        val cachePath = File(context.cacheDir, "share-cache").also {
            it.mkdirs()
        }
        // No file is created when no thumbnail bitmap could be produced.
        val bitmap = getThumbImage() ?: return null
        val thumbFile =
            File.createTempFile("template", System.currentTimeMillis().toString(), cachePath)
        FileOutputStream(thumbFile).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
        }
        return thumbFile.absolutePath
    }

    // title and description are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShareData

        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        // The arrays are compared with contentEquals, so two instances with equal bytes in
        // separate arrays are equal.
        if (imageData != null) {
            if (other.imageData == null) return false
            if (!imageData.contentEquals(other.imageData)) return false
        } else if (other.imageData != null) return false
        if (thumb != other.thumb) return false
        if (thumbData != null) {
            if (other.thumbData == null) return false
            if (!thumbData.contentEquals(other.thumbData)) return false
        } else if (other.thumbData != null) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Uses the same seven fields as equals, hashing arrays by content, so equal instances get
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (thumbData?.contentHashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun fromMap(data: Map<String, Any?>): ShareData? {
            // An empty map gives null, while a non-empty map always gives an instance.
            if (data.isEmpty()) return null
            // Missing or mistyped entries become null, and type becomes -1. For example, "type"
            // given as 1L is a Long rather than an Int, so type is -1.
            return ShareData(
                type = data["type"] as? Int ?: -1,
                text = data["text"] as? String,
                image = data["image"] as? String,
                imageData = data["imageData"] as? ByteArray,
                thumb = data["thumb"] as? String,
                thumbData = data["thumbData"] as? ByteArray,
                url = data["url"] as? String,
                title = data["title"] as? String,
                description = data["description"] as? String
            )
        }
    }
}
