/*
 * Lists folders of media files: each row shows the folder name, with its count of paths in
 * brackets when it has any, and a Glide thumbnail of the first path in that folder. getView
 * inflates a row only when no existing view is passed in. It keeps the row's two views in a
 * ViewHolder stored as the view's tag and reuses them later. Common.isVideo chooses only the
 * placeholder and error image.
 */
package com.jalveria.VideoLock.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.bean.Model_images
import com.jalveria.VideoLock.support.Common
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File

class Adapter_PhotosFolder(
    context: Context,
    var al_menu: ArrayList<Model_images>
) : ArrayAdapter<Model_images>(context, R.layout.adapter_photosfolder, al_menu) {
    var viewHolder: ViewHolder? = null


    /**
     * Reads al_menu on every call, so the row count always matches the list's current size; the
     * size is also logged at error level.
     */
    override fun getCount(): Int {
        Log.e("ADAPTER LIST SIZE", "" + al_menu.size)
        return al_menu.size
    }

    override fun getViewTypeCount(): Int {
        // Each position is its own view type (see getItemViewType), so a recycled row only comes
        // back for the same position; an empty list still reports 1 because a list view needs at
        // least one type.
        return if (al_menu.size > 0) al_menu.size else 1
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        var convertView = _convertView
        if (convertView == null) {
            viewHolder = ViewHolder()

            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_photosfolder, parent, false)

            viewHolder!!.tv_folder = convertView.findViewById(R.id.tv_folder)
            viewHolder!!.iv_image = convertView.findViewById(R.id.iv_image)

            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        try {
            val str_folder: String?
            if (al_menu[position].al_imagepath!!.size > 0) {
                // For example, folder "Camera" holding 3 paths is shown as "Camera (3)".
                str_folder = al_menu[position].str_folder+" (" + al_menu[position].al_imagepath!!.size+")"
                viewHolder!!.tv_folder!!.text = str_folder

            } else {
                str_folder = al_menu[position].str_folder
                viewHolder!!.tv_folder!!.text = str_folder
            }
        } catch (e: Exception) {
            viewHolder!!.tv_folder!!.text = "Folder"
            e.printStackTrace()
        }

        // The thumbnail always comes from the folder's first path.
        val file = File(al_menu[position].al_imagepath!!.get(0))
        if (!Common.isVideo){
            // With DiskCacheStrategy.NONE no decoded thumbnail is kept on disk, so each bind
            // decodes the file again; centerCrop fills the ImageView and cuts off the overflow.
            val options = RequestOptions().diskCacheStrategy(
                DiskCacheStrategy.NONE).dontAnimate()
               .placeholder(R.drawable.image).error(R.drawable.image).centerCrop();
            Glide.with(context).asBitmap().load(file)
                .apply(options)
                .into(viewHolder!!.iv_image!!);
        } else {
            val options = RequestOptions().diskCacheStrategy(
                DiskCacheStrategy.NONE).dontAnimate()
                .placeholder(R.drawable.defaulty_video).error(R.drawable.defaulty_video).centerCrop();
            Glide.with(context).asBitmap().load(file)
                .apply(options)
                .into(viewHolder!!.iv_image!!);
        }

        return convertView!!
    }

    class ViewHolder {

        var tv_folder: TextView? = null
        var iv_image: ImageView? = null


    }

}
