/*
 * A data-free action that is identified only by its fixed name constant.
 */
package com.solvenor.digitalsignageplayer.action

class RevertToSchedulePlayerAction : PlayerActionInterface {
    override val actionName: String
        get() = NAME

    companion object {
        const val NAME = "revertToSchedule"
    }
}
