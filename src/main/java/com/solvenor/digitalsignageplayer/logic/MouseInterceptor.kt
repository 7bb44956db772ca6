/*
 * Turns touch events on a view into move and click callbacks through one shared object.
 * attachToView records where a touch starts, reports a move only on noticeable drift, and reports
 * the lift point as a click. Listeners are stored here, so attaching to several views sends their
 * events to the same listeners.
 */
package com.solvenor.digitalsignageplayer.logic

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

object MouseInterceptor {

    private val lastPoint = PointF()

    private var mouseMoveListener: MouseMoveListener? = null;
    private var mouseClickListener: MouseClickListener? = null;

    fun attachToView(view: View) {
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> lastPoint.set(event.x, event.y)
                MotionEvent.ACTION_MOVE -> {
                    // Drift is measured from the previous event, not the down point, so steps of 5
                    // px or less never fire.
                    val moved = Math.abs(lastPoint.x - event.x) > 5 || Math.abs(lastPoint.y - event.y) > 5
                    lastPoint.set(event.x, event.y)

                    if (moved) mouseMoveListener?.onMouseMove()
                }
                MotionEvent.ACTION_UP ->
                    mouseClickListener?.onMouseClick(PointF(event.x, event.y))
            }
            // Returning false passes every event on to the view's own touch handling.
            return@setOnTouchListener false
        }
    }

    fun setMouseMoveListener(listener: MouseMoveListener?) {
        mouseMoveListener = listener
    }

    fun setMouseClickListener(listener: MouseClickListener?) {
        mouseClickListener = listener
    }

    fun interface MouseMoveListener {
        fun onMouseMove()
    }

    fun interface MouseClickListener {
        fun onMouseClick(point: PointF)
    }
}
