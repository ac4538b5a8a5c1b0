/*
 * Backs a grid of video items: each cell is a card whose thumbnail Glide loads from the item's
 * imgID, with an overlay shown when the item's isEnable flag is set. Selection state is kept in
 * two places that must stay in step: the isEnable/isChecked flags on the beans in al_menu, and the
 * imgID strings in imgPath. A long press starts a new selection. While imgPath is non-empty, taps
 * toggle items. With nothing selected, a tap opens the video in an external player and advances a
 * stored counter.
 */
package com.jalveria.VideoLock.adapter

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.Util
import com.jalveria.VideoLock.support.VideoImageDownloaderTask
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.ByteArrayOutputStream

class VideoAdapterGrid(
    var activity: AppCompatActivity,
    var al_menu: ArrayList<ImageBean>,
    var isEnable: Boolean
) :
    ArrayAdapter<ImageBean>(activity, R.layout.grid_image_view, al_menu) {

    /**
     * Reassigned on every getView call, so it holds only the most recently bound cell's holder;
     * the listeners read the position from the card's tag instead.
     */
    var viewHolder: ViewHolder? = null

    private var cardTag: ArrayList<Int>? = null

    /**
     * The imgIDs of the selected items; whether it is empty decides if a tap toggles selection or
     * opens the video.
     */
    var imgPath = ArrayList<String>()

    private var isSelectAll: Boolean = false

    private var mTasks = ArrayList<VideoImageDownloaderTask>()

    fun getmTasks(): ArrayList<VideoImageDownloaderTask> {
        return mTasks
    }

    fun setmTasks(mTasks: ArrayList<VideoImageDownloaderTask>) {
        this.mTasks = mTasks
    }


    override fun getViewTypeCount(): Int {
        // Gives one view type per item, at least one because a ListView rejects a count below one.
        // Since getItemViewType returns the position, five items give types 0 to 4, and a recycled
        // view only comes back for its own position.
        return if (al_menu.size > 0) al_menu.size else 1
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }


    override fun getCount(): Int {

        Log.e("ADAPTER LIST SIZE", "" + al_menu.size)

        return al_menu.size
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {


        var convertView = convertView
        // The thumbnail is loaded only when the cell is first inflated; per-position view types
        // keep a reused view showing the right video.
        if (convertView == null) {
            viewHolder = ViewHolder()
            convertView =
                LayoutInflater.from(context).inflate(R.layout.grid_image_view, parent, false)
            viewHolder!!.cb_checkBox = convertView.findViewById(R.id.grid_img_cb)
            viewHolder!!.iv_image = convertView.findViewById(R.id.grid_img_iv)
            viewHolder!!.image_cardView = convertView.findViewById(R.id.image_folder_cardView)
            viewHolder!!.overlay_rl = convertView.findViewById(R.id.overlay_rl)


            // Thumbnails are not written to Glide's disk cache and are center-cropped to fill the
            // image view.
            val options =
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()
            convertView.tag = viewHolder

            Glide.with(context).asBitmap()
                .load(al_menu.get(position).imgID)
                .error(R.drawable.defaulty_video).apply(options)
                .into(viewHolder!!.iv_image!!)


        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // isEnable must be non-null for every item shown, and it decides whether the selection
        // overlay is visible.
        if (al_menu.get(position).isEnable!!) {
            viewHolder!!.overlay_rl!!.visibility = View.VISIBLE
        } else {
            viewHolder!!.overlay_rl!!.visibility = View.GONE
        }

        // Tag holds [overlay view id, item position]
        cardTag = ArrayList<Int>()
        cardTag!!.add(viewHolder!!.overlay_rl!!.id)
        cardTag!!.add(position)

        viewHolder!!.image_cardView!!.tag = cardTag

        // A long press starts a new selection: imgPath is cleared and holds only this item, and
        // every other item is unselected.
        viewHolder!!.image_cardView!!.setOnLongClickListener {
            val arr = it.tag as ArrayList<*>
            // This local shadows getView's parameter, so the position stored on the card at its
            // last bind is used.
            val position = arr[1] as Int

            imgPath.clear()
            al_menu.forEach { bean -> bean.isEnable = false; bean.isChecked = false }
            al_menu.get(position).isEnable = true
            al_menu.get(position).isChecked = true
            imgPath.add(al_menu.get(position).imgID)
            notifyDataSetChanged()


            true
        }

        viewHolder!!.image_cardView!!.setOnClickListener {
            val arr = it.tag as ArrayList<*>
            // The overlay is found inside the clicked card, by the id stored first in the tag.
            val rl = it.findViewById<RelativeLayout>(arr[0] as Int)

            val position = arr[1] as Int

            // If the overlay is visible, the item is unselected. Else, if a selection exists, the
            // item is added to it. Otherwise the video is opened.
            if (rl.visibility == View.VISIBLE) {
                rl.visibility = View.GONE
                al_menu.get(position).isEnable = false
                al_menu.get(position).isChecked = false

                if (imgPath.contains(al_menu.get(position).imgID)) {
                    imgPath.remove(al_menu.get(position).imgID)
                }

                notifyDataSetChanged()


            } else if (imgPath.size > 0) {

                // Only this view is updated here; the adapter is not refreshed, unlike the
                // unselect branch.
                rl.visibility = View.VISIBLE
                al_menu.get(position).isEnable = true
                al_menu.get(position).isChecked = true
                imgPath.add(al_menu.get(position).imgID)


            } else {

                Common.is_resume_needed = true

                val strFile = al_menu.get(position).imgID
                val newIntent =
                    Intent(Intent.ACTION_VIEW)

                // The MIME type is fixed, whatever the file's actual format.
                val mimeType = "video/mp4"
                newIntent.setDataAndType(Uri.parse(strFile), mimeType)
                activity.startActivity(newIntent)


                // The stored count rises by one per opened video and goes back to 0 when it
                // reaches 6, so it cycles 0 to 5. For example, a stored 5 becomes 6 and is then
                // reset to 0.
                Util.setPreference(
                    activity,
                    "full_ads_count", Util.getPreference(
                        activity,
                        "full_ads_count", 0
                    ) + 1
                )
                if (Util.getPreference(activity, "full_ads_count", 0) == 6) {
                    Util.setPreference(
                        activity,
                        "full_ads_count", 0
                    )
                }
            }

        }

        return convertView
    }

    class ViewHolder {
        var iv_image: ImageView? = null
        var cb_checkBox: CheckBox? = null
        var image_cardView: CardView? = null
        var overlay_rl: RelativeLayout? = null
        var imageDownloaderTask: VideoImageDownloaderTask? = null
    }

    /**
     * Grabs the sync frame nearest the given second and returns it as WEBP bytes at quality 100.
     * For example, 3 seconds becomes 3,000,000 microseconds. It returns null if no frame is
     * returned (the !! throws inside the try) or if compression fails. Errors from setDataSource
     * are not caught here and reach the caller.
     */
    private fun createThumbnailAtTime(filePath: String, timeInSeconds: Int): ByteArray? {

        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(filePath)

        // Takes the sync frame closest to the given second of the video
        val bitmap =
            mediaMetadataRetriever.getFrameAtTime(
                (timeInSeconds * 1000000).toLong(),
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )
        val outputstream: ByteArray
        try {
            val stream = ByteArrayOutputStream()
            bitmap!!.compress(
                Bitmap.CompressFormat.WEBP,
                100, stream
            )
            outputstream = stream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return outputstream
    }

}
