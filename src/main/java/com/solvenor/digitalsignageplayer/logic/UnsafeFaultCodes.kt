package com.solvenor.digitalsignageplayer.logic

/**
 * Ordinals follow declaration order. Inserting or reordering entries changes the ordinal of every
 * entry after that point. Renaming an entry changes its name and the string that valueOf expects.
 */
enum class UnsafeFaultCodes {
    /// <summary>
    /// The Player is not Licensed
    /// </summary>
    NotLicensed,

    /// <summary>
    /// Available memory running low
    /// </summary>
    MemoryRunningLow,

    /// <summary>
    /// Available memory critically low
    /// </summary>
    MemoryCritical,

    /// <summary>
    /// PowerPoint is Not Available
    /// </summary>
    PowerPointNotAvailable,

    /// <summary>
    /// The Video Source cannot be reached or is not available
    /// </summary>
    VideoSource,

    /// <summary>
    /// There was an unexpected issue with a video
    /// </summary>
    VideoUnexpected,

    /// <summary>
    /// An image cant be resolved by the renderer
    /// </summary>
    ImageUnknown,

    /// <summary>
    /// An image cant be decoded
    /// </summary>
    ImageDecode,

    /// <summary>
    /// Not enough memory to load an image
    /// </summary>
    ImageOutOfMemory,

    /// <summary>
    /// A remote file could not be resolved
    /// </summary>
    RemteResourceFailed,

    /// <summary>
    /// XLF content cant be resolved
    /// </summary>
    XlfNoContent,

    /// <summary>
    /// XLF widget cant be resolved
    /// </summary>
    XlfNoWidgetData
}
