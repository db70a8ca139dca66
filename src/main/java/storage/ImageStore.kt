/*
 * Gives fixed paths for the ID photos under one folder that init sets. Each getter creates the
 * folder if needed, but never the file itself, so a slot always maps to the same path.
 */
package storage

import android.content.Context
import java.io.File

/**
 * Files of the ID photos: front side, emblem side, hand-held and a temporary file.
 */
object ImageStore {
    /**
     * Stays null until init runs, and every getter depends on it.
     */
    private var folder: File? = null

    /**
     * Sets the image folder: "images" under the app's external files folder, or under filesDir
     * when there is no external storage.
     */
    @JvmStatic
    fun init(context: Context) {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        folder = File(root, "images")
    }

    @JvmStatic
    fun frontFile(): File = file("front.jpg")

    @JvmStatic
    fun signFile(): File = file("sign.jpg")

    @JvmStatic
    fun backFile(): File = file("hand.jpg")

    @JvmStatic
    fun tempFile(): File = file("temp.jpg")

    private fun file(name: String): File {
        // Calling any getter before init throws IllegalStateException instead of falling back to a
        // default folder.
        val dir = folder ?: throw IllegalStateException("ImageStore.init was not called")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, name)
    }
}
