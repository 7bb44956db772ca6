/*
 * Fills its region with a solid background colour taken from the options and draws nothing else.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.widget.FrameLayout
import com.solvenor.digitalsignageplayer.logic.MediaOptions

class Spacer (context: Context, options: MediaOptions) : Media(context, options) {

    public override fun renderMedia(position: Double) {
        Log.d("Spacer", "Rendering spacer")

        var color: Int

        try {
            // A missing backgroundColor falls back to fully transparent #00000000, and an
            // unparsable value ends up as Color.TRANSPARENT through the catch.
            color = Color.parseColor(this.options.dictionary.get("backgroundColor") ?: "#00000000")
        } catch (e : Exception){
            color = Color.TRANSPARENT
        }

        val mediaScene = getChildAt(0) as FrameLayout
        mediaScene.setBackgroundColor(color)

        super.renderMedia(position)
    }
}
