/*
 * Adapts a list of ImageBean records into list rows, each showing a thumbnail that Glide loads
 * from the bean's orginal_src_path. getView inflates break_in_listview once for each row view and
 * loads the image at that time. It keeps the looked-up views in a ViewHolder stored as the view's
 * tag. Tapping a thumbnail opens BreakInFullScreen for that path and finishes the hosting
 * activity.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalveria.VideoLock.bean.ImageBean
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.File

class BreakInAlertListView(var activity: AppCompatActivity, var al_menu: ArrayList<ImageBean>) : ArrayAdapter<ImageBean>(activity, R.layout.grid_image_view, al_menu) {
    var imgPath = ArrayList<String>()
    /**
     * Refers only to the holder from the most recent getView call; each row's own holder lives in
     * its view tag.
     */
    var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        Log.e("ADAPTER LIST SIZE", "" + al_menu.size)
        return al_menu.size
    }

    /**
     * getItemViewType returns the position, so every row gets its own view type. ListView
     * therefore only hands back a convertView that was built for that same position, and the image
     * loaded at inflation stays correct. For an empty list this returns 1, because a view type
     * count below one is not accepted.
     */
    override fun getViewTypeCount(): Int {
        return if (al_menu.size > 0) al_menu.size else 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            viewHolder = ViewHolder()

            convertView = LayoutInflater.from(context).inflate(R.layout.break_in_listview, parent, false)
            viewHolder!!.iv_image = convertView!!.findViewById(R.id.break_img)
            viewHolder!!.date_tv = convertView.findViewById(R.id.break_title)
            viewHolder!!.time_tv = convertView.findViewById(R.id.break_sub)

            val imageFile = File(al_menu[position].orginal_src_path)

            // With the disk cache skipped, a file that is replaced or deleted at the same path is
            // never served from Glide's disk cache.
            val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .centerCrop()

            Glide.with(activity)
                    .load(imageFile)
                    .apply(options)
                    .into(viewHolder!!.iv_image!!)

            convertView.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }


        // The listener is set on every call so it captures the current position. The path goes
        // under the extra key that BreakInFullScreen reads.
        viewHolder!!.iv_image!!.setOnClickListener {
            val intent = Intent(activity, BreakInFullScreen::class.java)
            intent.putExtra("img_app_path", al_menu[position].orginal_src_path)
            activity.startActivity(intent)
            activity.finish()
        }

        return convertView!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder {

        var iv_image: ImageView? = null
        var date_tv: TextView? = null
        var time_tv: TextView? = null
    }

}
