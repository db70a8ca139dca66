/*
 * Maps an ID photo slot to its ImageStore file and wraps that file in a camera intent.
 */
package router

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import storage.ImageStore

/**
 * Builds the system camera intent that writes the photo into an ID image slot's file.
 */
object CameraLauncher {
    private const val AUTHORITY = "com.draranex.train.fileprovider"

    /**
     * slot 1 front side, 2 emblem side, 3 hand-held.
     */
    @JvmStatic
    fun intentFor(context: Context, slot: Int): Intent {
        // Slot 1 gives front.jpg and 2 gives sign.jpg; 3 and any other value fall through to
        // hand.jpg.
        val file = when (slot) {
            1 -> ImageStore.frontFile()
            2 -> ImageStore.signFile()
            else -> ImageStore.backFile()
        }
        // The authority must match a FileProvider declared in the manifest and the file must lie
        // under its paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The write grant lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }
}
