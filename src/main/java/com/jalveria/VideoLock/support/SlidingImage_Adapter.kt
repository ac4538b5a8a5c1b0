/*
 * Feeds a ViewPager with one zoomable page per ImageBean, each image decrypted from its file on
 * disk just before display. instantiateItem inflates the page, loads the decrypted bytes through
 * Glide and returns the page view itself as the key, which isViewFromObject compares by equality
 * and destroyItem removes from the container.
 */
package com.jalveria.VideoLock.support

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.photoview.PhotoView
import com.bumptech.glide.Glide

import java.util.ArrayList

class SlidingImage_Adapter(private val context: Context, private val IMAGES:ArrayList<ImageBean>) : PagerAdapter() {


    private val inflater: LayoutInflater = LayoutInflater.from(context)


    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
       container.removeView(`object` as View)
    }


    override fun getCount(): Int {
        return IMAGES.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false)!!

        val imageView = imageLayout
            .findViewById<PhotoView>(R.id.imgDisplay)


        // Images are stored encrypted; decrypt them before handing the bytes to Glide.
        val array = getImageByte(IMAGES[position].imgID)
        Glide.with(context).load(array).into(imageView)


        // Index 0 places the page first among the container's children.
        view.addView(imageLayout, 0)

        return imageLayout
    }

    private fun getImageByte(url : String): ByteArray? {
        return try
        {
            // imgID is used as a file path; any exception while reading or deciphering becomes
            // null.
            SecretFile.decrypt(url)
        }catch (exc:Exception)
        {
            exc.printStackTrace()
            null
        }

    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    // Forces every page to be recreated when the data set changes.
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }




    /**
     * Together with saveState returning null, no pager state survives recreation.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    override fun saveState(): Parcelable? {
        return null
    }

}
