/*
 * Encodes text as UTF-8 bytes, then the bytes as single-line Base64.
 */
package util

import android.util.Base64

/**
 * Base64 (no line breaks) of UTF-8 text or bytes, as the bridge and the page exchange it.
 */
object Base64Codec {
    @JvmStatic
    fun encode(text: String): String = encode(text.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Does the same as encode(text) under another name.
     */
    @JvmStatic
    fun toBase64String(text: String): String = encode(text)
}
