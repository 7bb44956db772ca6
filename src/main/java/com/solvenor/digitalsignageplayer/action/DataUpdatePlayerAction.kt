package com.solvenor.digitalsignageplayer.action

/**
 * Asks for the data of one widget to be fetched again.
 */
class DataUpdatePlayerAction : PlayerActionInterface {
    override val actionName: String
        get() = NAME

    var widgetId = 0

    companion object {
        const val NAME = "dataUpdate"
    }
}
