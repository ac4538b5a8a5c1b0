package com.jalveria.VideoLock.support

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

/**
 * The height follows the drawable's aspect ratio at the measured width.
 */
class CustomImageView : AppCompatImageView {

    /**
     * A null context throws here because of !!.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (drawable != null) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            // Get height to match this specific width (AAR -- X / Y = factor --> X / factor = Y)
            var factor = drawable.intrinsicWidth

            // Integer math truncates. At width 1080, a 400x300 drawable gives a height of
            // 1080*300/400 = 810.
            var height = width * drawable.intrinsicHeight / factor
            // set the height to the image
            setMeasuredDimension(width, height)


        } else {

            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
