/*
 * Shows media files in a grid where tapping a tile toggles its selection. A tap shows or hides the
 * tile's overlay, sets the item's isEnable flag, and adds or removes the item's imgID in imgPath,
 * which collects the selected paths. getView builds each tile once and loads a thumbnail of the
 * file at imgID with Glide. On every bind it sets the overlay from isEnable and stores the overlay
 * id and position in the card's tag. The click listener works only from that tag, so it acts on
 * the position the card was last bound to.
 */
package com.jalveria.VideoLock.adapter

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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File

class GridViewAdapter(
    var activity: AppCompatActivity,
    var al_menu: ArrayList<ImageBean>
) : ArrayAdapter<ImageBean>(activity, R.layout.grid_image_view, al_menu) {
    lateinit var viewHolder: ViewHolder
    /**
     * Replaced with a new list on each getView and handed to the card, so this field only refers
     * to the most recent bind.
     */
    var cardTag: ArrayList<Int>? = null
    /**
     * Paths of selected items in tap order, removed again when the item is deselected.
     */
    var imgPath = ArrayList<String>()

    override fun getCount(): Int {
        Log.e("ADAPTER LIST SIZE", "" + al_menu.size)
        return al_menu.size
    }

    override fun getViewTypeCount(): Int {
        // Gives one view type per position, so a recycled tile is only reused for its own
        // position; this is why the thumbnail is loaded just once, when the tile is first
        // inflated.
        return if (al_menu.size > 0) al_menu.size else 1
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        if (convertView == null) {
            viewHolder =
                ViewHolder()
            convertView =
                LayoutInflater.from(context)
                    .inflate(R.layout.grid_image_view, parent, false)
            viewHolder.cb_checkBox = convertView.findViewById(R.id.grid_img_cb)
            viewHolder.iv_image = convertView.findViewById(R.id.grid_img_iv)
            viewHolder.image_folder_cardView = convertView.findViewById(R.id.image_folder_cardView)
            viewHolder.img_play_icon = convertView.findViewById(R.id.img_play_icon)
            viewHolder.overlay_rl = convertView.findViewById(R.id.overlay_rl)
            // Hides the play icon for photos; for videos it keeps the visibility set in the
            // layout.
            if (!Common.isVideo) {
                viewHolder.img_play_icon!!.visibility = View.GONE
            }
            val file = File(al_menu[position].imgID)
            // Both branches use the same options: the video placeholder and error image, no disk
            // cache, and no fade-in.
            if (Common.isVideo) {
                val options = RequestOptions().diskCacheStrategy(
                    DiskCacheStrategy.NONE
                ).placeholder(R.drawable.defaulty_video)
                    .error(R.drawable.defaulty_video).dontAnimate().centerCrop();
                Glide.with(activity).asBitmap().load(file).apply(options).into(viewHolder.iv_image!!);
            } else {
                val options = RequestOptions().diskCacheStrategy(
                    DiskCacheStrategy.NONE
                ).placeholder(R.drawable.defaulty_video)
                    .error(R.drawable.defaulty_video).dontAnimate().centerCrop();
                Glide.with(activity).asBitmap().load(file).apply(options).into(viewHolder.iv_image!!);
            }

            convertView!!.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        // isEnable must be non-null here; it drives the overlay so that a rebuilt tile shows the
        // item's current selection.
        if (al_menu[position].isEnable!!) {
            viewHolder.overlay_rl!!.visibility = View.VISIBLE
        } else {
            viewHolder.overlay_rl!!.visibility = View.GONE
        }

        // The card's tag carries the overlay view id and the item position for the click handler
        cardTag = ArrayList()
        cardTag!!.add(viewHolder.overlay_rl!!.id)
        cardTag!!.add(position)
        viewHolder.image_folder_cardView!!.tag = cardTag

        // Reads the position from the tag instead of capturing it, so a reused card acts on its
        // latest binding. For example, with tag [overlayId, 5], tapping a hidden overlay shows it,
        // sets item 5's isEnable to true and appends its imgID to imgPath; tapping again undoes
        // all three.
        viewHolder.image_folder_cardView!!.setOnClickListener { v ->
            val cardTag = v.tag as ArrayList<Int>
            // The overlay is looked up under the tapped card by its stored id, so the listener
            // needs no reference to the ViewHolder.
            val rl= v.findViewById<RelativeLayout>(cardTag.get(0))
            val pos = cardTag.get(1)
            if (rl.visibility == View.VISIBLE) {
                rl.visibility = View.GONE
                al_menu[pos].isEnable = false
                if (imgPath.contains(al_menu[pos].imgID)) {
                    imgPath.remove(al_menu[pos].imgID)
                }
            } else {
                al_menu[pos].isEnable = true
                rl.visibility = View.VISIBLE
                imgPath.add(al_menu[pos].imgID)
            }
        }

        return convertView
    }

    class ViewHolder {

        var cb_checkBox: CheckBox? = null
        var iv_image: ImageView? = null
        var image_folder_cardView: CardView? = null
        var img_play_icon: ImageView? = null
        var overlay_rl: RelativeLayout? = null


    }
}
