/*
 * Stands in for Flash media, which is never played. It logs an audit entry and adds a centred
 * white-on-grey notice to the media scene. It then runs the base render and flags the item as
 * failed.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.MediaOptions

class Flash(context: Context, options: MediaOptions) : Media(context, options) {

    public override fun renderMedia(position: Double) {
        LogMessage.audit(
                "Flash",
                "RenderMedia",
               "Flash content is not supported on Android: " + options.uri
        )

        val view = TextView(context)
        view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.gravity = Gravity.CENTER
        view.text = "Flash content is not supported on Android"
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(Color.DKGRAY)

        // The cast relies on the first child of this view being a FrameLayout that hosts the
        // content.
        val mediaScene = getChildAt(0) as FrameLayout
        mediaScene.addView(view)

        super.renderMedia(position)

        // The flag is raised only after super.renderMedia, so the base render runs first with the
        // notice already in place.
        isFailedToPlay = true
    }
}
