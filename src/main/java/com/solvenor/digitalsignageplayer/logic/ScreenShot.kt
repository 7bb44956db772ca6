/*
 * Captures the screen area the player draws in, optionally scales it down, encodes it as JPEG and
 * submits it to the XMDS server. takeAndSend clears the pending request flag, works out the
 * capture rectangle and hands it to takeScreenshot, which copies window pixels asynchronously and
 * answers through a callback. The callback scales, sends and then recycles the bitmaps. sendBitmap
 * encodes on the calling thread and leaves only the upload to a background coroutine. One Xmds
 * instance is shared by every upload and reconfigured each time.
 */
package com.solvenor.digitalsignageplayer.logic

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.Window
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ScreenShot {
    private const val TAG = "ScreenShot"
    /**
     * Shared across uploads; its url and credentials are overwritten before each submit, so
     * overlapping uploads write the same fields.
     */
    internal val xmds = Xmds()

    fun takeAndSend(activity: Activity, contentView: View) {
        // Cleared before capturing, so a failed capture is not retried until a new request sets
        // the flag again.
        ApplicationSettings.default.screenShotRequested = false

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // With both sizes zero the whole display is captured; otherwise, for example, offset (100,
        // 50) and size (1280, 720) give Rect(100, 50, 1380, 770).
        val bounds = if (ApplicationSettings.default.sizeX == 0f && ApplicationSettings.default.sizeY == 0f) {
            Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        } else {
            Rect(
                ApplicationSettings.default.offsetX.roundToInt(),
                ApplicationSettings.default.offsetY.roundToInt(),
                (ApplicationSettings.default.offsetX + ApplicationSettings.default.sizeX).roundToInt(),
                (ApplicationSettings.default.offsetY + ApplicationSettings.default.sizeY).roundToInt()
            )
        }

        val window = activity.window

        takeScreenshot(window, contentView, bounds) { bitmap ->
            bitmap?.let {
                // A screenShotSize of 0 sends the capture at its captured size.
                val finalBitmap = if (ApplicationSettings.default.screenShotSize != 0) {
                    resizeBitmap(it, ApplicationSettings.default.screenShotSize)
                } else {
                    it
                }

                sendBitmap(finalBitmap)

                // createScaledBitmap returns the source itself when the size already matches, so
                // this check avoids recycling the same bitmap twice.
                if (finalBitmap != it) {
                    finalBitmap.recycle()
                }
                // Recycling right after sendBitmap works because encoding finishes before it
                // returns; the coroutine receives only the byte array.
                it.recycle()
            }
        }
    }

    private fun takeScreenshot(window: Window, view: View, bounds: Rect, callback: (Bitmap?) -> Unit) {
        try {
            // A zero-width or zero-height rectangle makes this throw, which the catch below
            // reports as a null bitmap.
            val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)

            val viewLocation = IntArray(2)
            view.getLocationInWindow(viewLocation)

            // PixelCopy posts its result through the main-looper handler, so after a successful or
            // failed copy the callback runs on the main thread once this method has returned.
            PixelCopy.request(
                window,
                bounds,
                bitmap,
                { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        callback(bitmap)
                    } else {
                        Log.e(TAG, "PixelCopy failed: $copyResult")
                        callback(null)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to take screenshot: ${e.message}")
            // Synchronous failures reach the caller the same way as a failed copy, and takeAndSend
            // then does nothing.
            callback(null)
        }
    }

    internal fun resizeBitmap(bitmap: Bitmap, targetSize: Int): Bitmap {
        // The longer side becomes targetSize and the other keeps the ratio: 1920x1080 with 480
        // gives 480x270, 1080x1920 gives 270x480, and a square falls to the else branch and gives
        // 480x480.
        val aspectRatio = bitmap.width.toDouble() / bitmap.height.toDouble()
        val targetWidth: Int
        val targetHeight: Int

        if (bitmap.width > bitmap.height) {
            targetWidth = targetSize
            targetHeight = (targetSize / aspectRatio).roundToInt()
        } else {
            targetWidth = (targetSize * aspectRatio).roundToInt()
            targetHeight = targetSize
        }

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    internal fun sendBitmap(bitmap: Bitmap) {
        try {
            ByteArrayOutputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                val imageData = outputStream.toByteArray()

                // The upload is fire-and-forget: nothing waits for it, and failures only reach the
                // log.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        // The method name is appended to the configured endpoint as a query
                        // parameter.
                        xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=submitScreenshot"
                        xmds.useDefaultCredentials = false
                        // Default and explicit credentials are cleared before each submit, so no
                        // earlier setting carries over.
                        xmds.credentials = null
                        val serverKey = ApplicationSettings.default.serverKey
                        val hardwareKey = ApplicationSettings.default.hardwareKey
                        val result = xmds.submitScreenShot(serverKey, hardwareKey, imageData)
                        LogMessage.info(TAG, "sendBitmap", "Screenshot sent successfully: $result")
                    } catch (e: Exception) {
                        LogMessage.error(TAG, "sendBitmap", "Error sending screenshot: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Covers failures in encoding or in launching the upload; the screenshot is then
            // dropped.
            LogMessage.error(TAG, "sendBitmap", "Failed to prepare screenshot: ${e.message}")
        }
    }
}
