/*
 * Shows a PowerPoint file through the WebIe renderer by pointing it at the file's name on the
 * embedded server. Construction fails when PowerPoint is disabled in the application settings.
 */
package com.solvenor.digitalsignageplayer.rendering

import android.content.Context
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.MediaOptions
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import com.solvenor.digitalsignageplayer.logic.UnsafeItemType
import java.io.File

class PowerPoint(context: Context, options: MediaOptions) : WebIe(context, options) {

    init {
        if (!ApplicationSettings.default.powerpointEnabled) {
            // The file is registered as an unsafe media item with CacheManager, with ttl 300,
            // before the throw, so no instance is created.
            CacheManager.instance.addUnsafeItem(UnsafeItemType.Media, UnsafeFaultCodes.PowerPointNotAvailable, this.options.layoutId, this.options.fileId.toString(), "PowerPoint not enabled on this Display", 300)
            throw Exception("PowerPoint not enabled on this Display")
        }

        this.options.dictionary.replace("modeid", "1")
        // Only the file name is kept; for example, a uri of /cache/a.pptx becomes
        // embeddedServerAddress followed by a.pptx.
        this.filePath = ApplicationSettings.default.embeddedServerAddress + File(this.options.uri).name
    }

    override fun isNativeOpen(): Boolean
        = true
}
