/*
 * Shows a local image file in an ImageView inside the media scene. The constructor turns the
 * align, valign and scaleType option strings into Gravity flags and a scale mode. renderMedia
 * checks that the file exists, builds and adds the view, then starts an asynchronous Glide load
 * into it. A missing file or a Glide failure flags the item as failed and signals the elapsed
 * event.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import java.io.File

class Image(context: Context, options: MediaOptions) : Media(context, options) {
    private val filePath: String
    /**
     * Defaults to stretch. In renderMedia, stretch maps to FIT_XY, fit maps to CENTER_CROP, and
     * any other value maps to FIT_CENTER.
     */
    private val scaleType: String
    /**
     * Gravity constants for each axis, ORed together into the view's layout gravity.
     */
    private val hAlign: Int
    private val vAlign: Int

    init {
        this.filePath = options.uri
        this.scaleType = options.dictionary.get("scaleType", "stretch")

        // Any value other than left or right, including the center default, becomes
        // CENTER_HORIZONTAL.
        var align = options.dictionary.get("align", "center")

        if (align == "left") {
            // The Gravity int is stored as a String only to share this variable with the option
            // text; parseInt below turns it back into an int.
            align = Gravity.LEFT.toString()
        } else if (align == "right") {
            align = Gravity.RIGHT.toString()
        } else {
            align = Gravity.CENTER_HORIZONTAL.toString()
        }

        this.hAlign = Integer.parseInt(align)

        val valign = options.dictionary.get("valign", "middle")
        this.vAlign = if (valign == "top") {
            Gravity.TOP
        } else if (valign == "bottom") {
            Gravity.BOTTOM
        } else {
            Gravity.CENTER_VERTICAL
        }
    }

    public override fun renderMedia(position: Double) {
        val file = File(this.filePath)
        if (!file.exists()) {
            LogMessage.error(
                    "Image",
                    "RenderMedia",
                    "Cannot create image object. Invalid filepath: " + this.filePath
            )

            // On a missing file nothing is added to the scene, and the early return skips the base
            // renderMedia.
            isFailedToPlay = true
            signalElapsedEvent()

            return
        }

        val imageView = ImageView(context)
        imageView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        val layout = imageView.getLayoutParams() as FrameLayout.LayoutParams
        // For example, align=left and valign=bottom give LEFT or BOTTOM.
        layout.gravity = this.hAlign or this.vAlign

        if (this.scaleType == "stretch") {
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        } else if (this.scaleType == "fit") {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        val mediaScene = getChildAt(0) as FrameLayout
        mediaScene.addView(imageView)

        // Glide loads asynchronously, so renderMedia returns before the image appears, and the
        // listener reports the outcome later.
        Glide.with(context)
                .load(file)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        LogMessage.error("Image", "LoadFailed", "Failed to load image: " + e?.message)
                        isFailedToPlay = true
                        signalElapsedEvent()

                        // Returning false lets Glide go on with its normal failure handling on the
                        // target.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        Log.d("Image", "Successfully loaded image")
                        // Returning false lets Glide set the drawable on the ImageView as usual.
                        return false
                    }
                })
                .into(imageView)

        // Runs once the view is added and the load has started, whatever the load's later outcome.
        super.renderMedia(position)
    }
}
