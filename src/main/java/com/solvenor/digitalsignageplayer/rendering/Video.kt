/*
 * Plays a video file into a full-size SurfaceView that is added to the first child FrameLayout.
 * The MediaPlayer's data source is set only once the surface exists. renderMedia checks the file,
 * builds the view and player and registers the surface callback; surfaceCreated then prepares
 * asynchronously and arms a 30-second start watchman. onMediaPrepared cancels that watchman,
 * seeks, starts playback and arms a stop watchman. Errors, completion without looping and the
 * watchmen report the end through signalElapsedEvent, while stopped cancels both watchmen and
 * releases the player.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import com.solvenor.digitalsignageplayer.logic.UnsafeItemType
import java.io.File

open class Video : Media {
    
    private var surfaceView: SurfaceView? = null
    private var mediaPlayer: MediaPlayer? = null
    private val filePath: String
    private val volume: Int
    private val isLooping: Boolean
    private val isFullScreenRequest: Boolean
    private var isPrepared = false
    /**
     * True when the item had no duration, so playback runs until the media itself completes rather
     * than until the timer ends.
     */
    private var detectEnd = false
    private var startWatchmanHandler: Handler
    private var stopWatchmanHandler: Handler
    private var startWatchmanRunnable: Runnable? = null
    private var stopWatchmanRunnable: Runnable? = null
    /**
     * Resume offset in seconds, applied once as a seek after prepare and then zeroed so it is not
     * applied again.
     */
    private var position = 0.0
    /**
     * Set on prepare or on error so the start watchman knows the open attempt has resolved one way
     * or the other.
     */
    private var openCalled = false
    private var stopped = false
    protected var shouldBeVisible = false
    protected var isMuted = false
    protected var stretch = false
    
    constructor(context: android.content.Context, options: MediaOptions) : super(context, options) {
        // Extract options
        val rawUri = options.uri
        // Percent-escapes are decoded first and plus signs become spaces afterwards, so
        // "my%20clip+1.mp4" ends up as "my clip 1.mp4".
        val decodedUri = Uri.decode(rawUri)
        // Convert + into normal spaces
        filePath = decodedUri.replace('+', ' ')
        // Volume is a percentage, mapped to the 0.0 to 1.0 range when the player is set up.
        volume = options.dictionary.get("volume", 100)
        // Looping needs both loop "1" and a nonzero duration, because with duration 0 the end
        // comes from the completion callback, which a looping MediaPlayer does not deliver.
        isLooping = options.dictionary.get("loop", "0") == "1" && options.duration != 0
        isFullScreenRequest = options.dictionary.get("showFullScreen", "0") == "1"
        startWatchmanHandler = Handler(Looper.getMainLooper())
        stopWatchmanHandler = Handler(Looper.getMainLooper())
        shouldBeVisible = true
        
        // Should we mute?
        val mutedOption = options.dictionary.get("mute")
        // Without a mute key, isMuted keeps its default of false.
        if (mutedOption != null) {
            isMuted = mutedOption == "1"
        }
        
        // Stretch
        val scaleType = options.dictionary.get("scaleType", "aspect")?.lowercase()
        stretch = scaleType == "stretch"
    }
    
    override fun renderMedia(position: Double) {
        this.position = position
        
        // Validate we have a filepath
        val fileUri = Uri.parse(filePath)
        // Only file URIs or scheme-less paths are checked for existence; other schemes such as
        // http go straight to the player.
        if (fileUri.scheme == "file" || fileUri.scheme == null) {
            val file = File(if (fileUri.scheme == "file") fileUri.path ?: filePath else filePath)
            if (!file.exists()) {
                LogMessage.error("Video", "RenderMedia", "File $filePath not found")
                isFailedToPlay = true
                signalElapsedEvent()
                return
            }
        }
        
        // Setup surface view
        try {
            surfaceView = SurfaceView(context)
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            surfaceView?.layoutParams = layoutParams
            
            if (!shouldBeVisible) {
                surfaceView?.visibility = View.GONE
            }
            
            // The cast assumes child 0 is a FrameLayout; if it is not, the exception is caught
            // below and the item is marked failed.
            val mediaScene = getChildAt(0) as FrameLayout
            mediaScene.addView(surfaceView)
            
            // Setup media player
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setOnPreparedListener { onMediaPrepared() }
            mediaPlayer?.setOnErrorListener { _, what, extra -> onMediaError(what, extra) }
            mediaPlayer?.setOnCompletionListener { onMediaCompleted() }
            
            // Set volume (none when muted)
            val volumeLevel = if (isMuted) 0f else volume / 100.0f
            mediaPlayer?.setVolume(volumeLevel, volumeLevel)
            
            // Loop?
            mediaPlayer?.isLooping = isLooping
            
            // Set duration
            if (duration == 0) {
                // A zero duration becomes 1 and detectEnd is set, so timerTick holds off the base
                // class until completion expires the item.
                duration = 1
                detectEnd = true
            }
            
            // Setup SurfaceHolder callback
            surfaceView?.holder?.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Attach the MediaPlayer to the surface
                    try {
                        // Attaching the display before setDataSource and prepareAsync means the
                        // player always has a surface; onMediaPrepared runs later through the
                        // listener.
                        mediaPlayer?.apply {
                            setDisplay(holder)
                            setDataSource(context, fileUri)
                            prepareAsync()
                        }
                        
                        // Start a watchman to ensure the media opens within a reasonable time (30 seconds)
                        startWatchmanRunnable = Runnable {
                            // Fires only if neither prepare nor error happened and the item was
                            // neither stopped nor already failed.
                            if (!openCalled && !isFailedToPlay && !stopped) {
                                LogMessage.error("Video", "Watchman", "Open not called after 30 seconds, marking unsafe and expiring")
                                CacheManager.instance.addUnsafeItem(
                                    UnsafeItemType.Media, UnsafeFaultCodes.VideoUnexpected, layoutId, fileId,
                                    "Video Failed: Open not called after 30 seconds", 120
                                )
                                signalElapsedEvent()
                            }
                        }
                        startWatchmanHandler.postDelayed(startWatchmanRunnable!!, 30000)
                    } catch (e: Exception) {
                        LogMessage.error("Video", "SurfaceCreated", "Error setting up media player: ${e.message}")
                        isFailedToPlay = true
                        signalElapsedEvent()
                    }
                }
                
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // Nothing to do
                }
                
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Stop the media player
                    if (mediaPlayer?.isPlaying == true) {
                        mediaPlayer?.stop()
                    }
                }
            })
            
            super.renderMedia(position)
        } catch (e: Exception) {
            LogMessage.error("Video", "RenderMedia", "Error: ${e.message}")
            isFailedToPlay = true
            signalElapsedEvent()
        }
    }
    
    private fun onMediaPrepared() {
        Log.d("Video", "Media prepared")
        
        // Prepared.
        isPrepared = true
        
        // Remove the start watchman if it's queued to execute
        openCalled = true
        startWatchmanRunnable?.let { startWatchmanHandler.removeCallbacks(it) }
        
        // We're open
        if (!detectEnd) {
            // restartTimer is called only when the duration is known; with detectEnd the item
            // waits for completion instead.
            restartTimer()
        }
        
        if (position > 0.0) {
            // For example, a position of 12.5 seconds seeks to 12500 ms.
            mediaPlayer?.seekTo((position * 1000).toInt())
            position = 0.0
        }
        mediaPlayer?.start()
        
        // Setup a stop watchman which will check if we've been 60 seconds past our expected end time or duration
        val watchmanDuration = if (detectEnd && mediaPlayer != null) {
            (mediaPlayer?.duration ?: 0) / 1000 + 60
        } else {
            duration + 60
        }
        
        stopWatchmanRunnable = Runnable {
            LogMessage.error("Video", "StopWatchman", "Video running past watchman end check")
            signalElapsedEvent()
        }
        // The delay is seconds times 1000. With detectEnd and a 45000 ms clip it is 45 + 60 = 105
        // s; otherwise a 20-second duration gives 80 s.
        stopWatchmanHandler.postDelayed(stopWatchmanRunnable!!, watchmanDuration * 1000L)
    }
    
    private fun onMediaError(what: Int, extra: Int): Boolean {
        LogMessage.error("Video", "MediaError", "Error: what=$what, extra=$extra")
        // Marks the open as resolved so the start watchman does not report this failure a second
        // time.
        openCalled = true
        CacheManager.instance.addUnsafeItem(
            UnsafeItemType.Media, UnsafeFaultCodes.VideoUnexpected, layoutId, fileId,
            "Video Failed: Error code $what/$extra", 120
        )
        isFailedToPlay = true
        signalElapsedEvent()
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not invoked as well.
        return true
    }
    
    private fun onMediaCompleted() {
        Log.d("Video", "Media completed, looping: $isLooping")
        // Finished loop
        // If we're not looping
        if (!isLooping) {
            // Setting isExpired lets timerTick pass through to the base class when detectEnd is
            // set.
            isExpired = true
            signalElapsedEvent()
        }
    }
    
    override fun stopped() {
        Log.d("Video", "Stopped")
        // Read by the start watchman so that a delayed check stays silent once the item is
        // stopped.
        stopped = true
        
        // Remove any open watchman
        startWatchmanRunnable?.let { startWatchmanHandler.removeCallbacks(it) }
        stopWatchmanRunnable?.let { stopWatchmanHandler.removeCallbacks(it) }
        
        try {
            mediaPlayer?.apply {
                // stop() throws before prepare or after an error; reset and release work in any state
                try { stop() } catch (e: IllegalStateException) { }
                reset()
                release()
            }
            // Cleared after release so later safe calls on mediaPlayer, such as in
            // surfaceDestroyed, do nothing.
            mediaPlayer = null
        } catch (e: Exception) {
            Log.e("Video", "Error stopping media player", e)
        }
        super.stopped()
    }
    
    override fun timerTick() {
        // When we have no duration we let the media finish. Otherwise we call the base class.
        if (!detectEnd || isExpired) {
            // With detectEnd set, base ticking resumes only after completion has marked the item
            // expired.
            super.timerTick()
        }
    }
    
    override fun regionSizeChangeRequired(): Boolean {
        // Reports the showFullScreen option as the need for a region size change.
        return isFullScreenRequest
    }
}
