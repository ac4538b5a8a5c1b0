/*
 * Decrypts an encrypted thumbnail file on a background thread and shows the bytes in an ImageView
 * through Glide. The caller passes the file path as bytes to execute(), and doInBackground turns
 * them back into a String for SecretFile.decrypt. onPostExecute runs on the main thread and loads
 * the bytes without disk caching. The ImageView is held weakly so the task does not keep a
 * discarded view alive. quit() sets a flag that is checked before decrypting and again before
 * display.
 */
package com.jalveria.VideoLock.support

import android.os.AsyncTask
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.jalveria.VideoLock.adapter.VideoAdapterGrid
import com.jalveria.VideoLock.bean.ImageBean
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference

class VideoImageDownloaderTask(
    private val activity: AppCompatActivity?,

    private val imageBean: ImageBean,

    private val position: Int, imageView: ImageView, private val adapter: VideoAdapterGrid
) :
    AsyncTask<ByteArray?, String?, ByteArray?>() {
    private val imageViewReference: WeakReference<ImageView>
    lateinit var imageByte: ByteArray
    /**
     * Once set, no decryption starts, and bytes that are already decrypted are not shown.
     */
    private var hasQuit = false
    fun quit() {
        this.hasQuit = true
    }

    override fun doInBackground(vararg url: ByteArray?): ByteArray? {
        return if (!hasQuit) {
            // Only the first argument is used: the bytes of the encrypted file's path.
            url[0]?.let { getImageByte(String(it)) }
        } else null
    }

    override fun onPostExecute(bytes: ByteArray?) {
        var bytes: ByteArray? = bytes
        // A cancelled task drops its result, so nothing is drawn.
        if (isCancelled) {
            bytes = null
        }
        if (imageViewReference != null) {
            val imageView = imageViewReference.get()

            if (imageView != null) {
                if (activity != null) {
                    if (!hasQuit) {
                        if (bytes != null) {
                            try {
                                Glide.with(activity).load(bytes)
                                    .apply(
                                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .dontAnimate()
                                    )
                                    .into(imageView)
                                // This is assigned only after Glide accepts the load, so reading
                                // it earlier throws UninitializedPropertyAccessException.
                                imageByte = bytes
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCancelled() {
        cancel(true)
    }

    private fun getImageByte(url: String): ByteArray? {
        var imageByte: ByteArray? = null
        try {
            // Any decryption failure yields null, and onPostExecute then leaves the view
            // untouched.
            imageByte = SecretFile.decrypt(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageByte
    }

    init {
        imageViewReference = WeakReference(imageView)
    }
}
