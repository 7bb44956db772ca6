/*
 * Plays audio by reusing the Video renderer, with the view hidden and the sound left on.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import com.solvenor.digitalsignageplayer.logic.MediaOptions

class Audio(context: Context, options: MediaOptions) : Video(context, options) {
    init {
        shouldBeVisible = false
        isMuted = false
    }
}
