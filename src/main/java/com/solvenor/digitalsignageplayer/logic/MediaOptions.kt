/*
 * Holds the settings for one media item: position and size, a from/to date window, content fields
 * such as uri, text and script, and ids that link it to its layout, region and schedule.
 * decorateWithRegionOptions copies region-level geometry, ids, background and layout date onto an
 * instance. The audio list and the ad are kept in private fields and reached only through
 * accessors.
 */
package com.solvenor.digitalsignageplayer.logic

import com.solvenor.digitalsignageplayer.adspace.Ad
import com.solvenor.digitalsignageplayer.rendering.Media
import java.util.Date

/**
 * By default, fromDt is the epoch and toDt is the largest Date value, so the window is as wide as
 * Date allows.
 */
data class MediaOptions(
  var scaleFactor: Double = 1.0,
  var width: Int = 0,
  var height: Int = 0,
  var top: Int = 0,
  var left: Int = 0,
  var originalWidth: Int = 0,
  var originalHeight: Int = 0,
  var fromDt: Date = Date(0L),
  var toDt: Date = Date(Long.MAX_VALUE),
  var backgroundLeft: Int = 0,
  var backgroundTop: Int = 0,
  var render: String = "",
  var type: String = "",
  var uri: String = "",
  var duration: Int = 0,
  var direction: String = "",
  var text: String = "",
  var documentTemplate: String = "",
  var copyrightNotice: String = "",
  var javaScript: String = "",
  var updateInterval: Int = 0,
  var scrollSpeed: Int = 0,
  var mediaId: String = "",
  var layoutId: Int = 0,
  var regionId: String = "",
  var scheduleId: Int = 0,
  var currentIndex: Int = 0,
  var fileId: Int = 0,
  var backgroundImage: String = "",
  var backgroundColor: String = "",
  var dictionary: MediaDictionary = MediaDictionary(),
  var layoutModifiedDate: Date = Date(0L),
  var playerWidth: Int = 0,
  var playerHeight: Int = 0,
  var isStatEnabled: Boolean = false,
  var isPinchToZoomEnabled: Boolean = false,
  private var ad: Ad? = null,
  private var _audio : MutableList<Media>? = null,
) {
  // Backing list is created lazily on first read
  var audio: MutableList<Media>
    get() {
      if (_audio == null) _audio = arrayListOf()
      // The !! cannot throw, because the line above has just filled a null field.
      return _audio!!
    }
    set(mediaList){
      // toMutableList makes a new list, so later changes to the caller's list do not reach this
      // one.
      _audio = mediaList.toMutableList()
    }
  /**
   * Copies only region-level fields. Media fields such as type, uri, duration, dictionary and the
   * flags keep their values.
   */
  fun decorateWithRegionOptions(regionOptions: RegionOptions) {
    this.layoutId = regionOptions.layoutId
    this.regionId = regionOptions.regionId
    this.scheduleId = regionOptions.scheduleId

    this.scaleFactor = regionOptions.scaleFactor

    this.width = regionOptions.width
    this.height = regionOptions.height
    this.top = regionOptions.top
    this.left = regionOptions.left

    this.originalWidth = regionOptions.originalWidth
    this.originalHeight = regionOptions.originalHeight

    this.backgroundTop = regionOptions.backgroundTop
    this.backgroundLeft = regionOptions.backgroundLeft
    this.backgroundImage = regionOptions.backgroundImage
    this.backgroundColor = regionOptions.backgroundColor

    this.playerWidth = regionOptions.playerWidth
    this.playerHeight = regionOptions.playerHeight

    this.layoutModifiedDate = regionOptions.layoutModifiedDate

  }

  fun clearAudio(){
    // Empties the existing list in place and creates none if it was never read. Holders of a list
    // from the getter see it empty.
    _audio?.clear()
  }

  fun setAd(ad: Ad) {
    this.ad = ad
  }

  fun getAd(): Ad? {
    return ad
  }

  override fun toString(): String {
    // Prints only width, height, top, left, type and uri, in that order, instead of the data
    // class's full field list.
    return "(" + this.width+","+this.height+","+this.top+","+this.left+","+this.type+","+this.uri+")"
  }
}
