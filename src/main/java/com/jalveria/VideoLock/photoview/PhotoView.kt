package com.jalveria.VideoLock.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The image view of each page in SlidingImage_Adapter.
 */
class PhotoView : AppCompatImageView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
