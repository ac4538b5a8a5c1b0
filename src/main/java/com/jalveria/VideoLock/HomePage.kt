/*
 * Shows a home screen whose grid holds five tiles from one layout. Tapping any tile plays a short
 * animation on it and opens the system content picker for files of any type. onCreate binds the
 * grid, gives it a FolderAdapter, then flattens the action bar's shadow. A double press on Back,
 * guarded by the exit flag and a one-second timer, closes the screen.
 */
package com.jalveria.VideoLock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class HomePage : AppCompatActivity() {
    private var folder_gv: GridView? = null
    /**
     * Set by the first Back press and cleared one second later. While it is true, the next Back
     * finishes the activity.
     */
    private var exit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_page)
        createInstance()
        // supportActionBar!! requires the theme to provide an action bar. An elevation of 0
        // removes its shadow.
        supportActionBar!!.elevation = 0F
    }
    /**
     * The first Back press only arms exit and shows a hint. A second press within a second
     * finishes this activity.
     */
    override fun onBackPressed() {
        if (exit) {
            finish()
        } else {
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show()
            exit = true
            // One second after the first press, a single Back no longer exits.
            Handler().postDelayed(
                {
                    exit = false
                }, 1000
            )
        }
    }
    private fun createInstance() {
        folder_gv = findViewById(R.id.homepage_gridview)
        folder_gv!!.adapter = FolderAdapter(this)
    }
    inner class FolderAdapter(private val context: Context) :
        BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * The grid always has five tiles, so positions 0 to 4 serve as both item and id.
         */
        override fun getCount(): Int {
            return 5
        }
        override fun getItem(position: Int): Any {
            return position
        }
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        inner class ViewHolder {
            var gridView: RelativeLayout? = null
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            // A recycled view is reused as it is. A fresh one is inflated without being attached
            // to the parent and is tagged with a ViewHolder whose gridView is the root itself. The
            // cast therefore requires the root of folder_image_view to be a RelativeLayout.
            val view = convertView ?: inflater.inflate(R.layout.folder_image_view, viewGroup, false)
                .apply { tag = ViewHolder().also { it.gridView = this as RelativeLayout } }
            val holder: ViewHolder = view.getTag() as ViewHolder
            // The listener is set again on every bind and replaces the one from the view's earlier
            // position.
            holder.gridView!!.setOnClickListener {
                notifyDataSetChanged()
                // The animation is posted 50 ms later, after notifyDataSetChanged has asked the
                // grid to rebind its views.
                Handler().postDelayed(
                    {
                        val animation: Animation = AnimationUtils.loadAnimation(
                            applicationContext,
                            R.anim.folder_animation
                        )
                        holder.gridView!!.startAnimation(animation)
                    }, 50
                )
                // The picker opens at once, while the tile animation is still pending.
                getData()
            }
            return view
        }
        private fun getData() {
            val photoPicker = Intent(Intent.ACTION_GET_CONTENT)
            photoPicker.type = "*/*"
            this@HomePage.startActivityForResult(photoPicker, 7)
        }
        protected fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
            if (requestCode == 7 && resultCode == RESULT_OK) {
                val fullPhotoUri = data.data!!
                val filePath = fullPhotoUri.path
            }
        }
    }
}
