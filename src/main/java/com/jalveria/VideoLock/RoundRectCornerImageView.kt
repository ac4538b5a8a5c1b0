/*
 * Clips an ImageView's drawing to a rounded rectangle with corners of radius 18 in canvas units.
 */
package com.jalveria.VideoLock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundRectCornerImageView : ImageView {
    private val radius = 18.0f
    private var path: Path? = null
    private var rect: RectF? = null
    constructor(context: Context?) : super(context) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        path = Path()
    }

    override fun onDraw(canvas: Canvas) {
        // The rectangle is rebuilt from the current size on each draw, so it follows resizes. The
        // path is reset first so that earlier shapes do not pile up.
        rect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
        path!!.reset()
        path!!.addRoundRect(rect!!, radius, radius, Path.Direction.CW)
        // The clip must be set before super.onDraw, so that the image is drawn inside it.
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }

}
