/*
 * An action that carries only a webhook trigger code and is identified by a fixed name constant.
 */
package com.solvenor.digitalsignageplayer.action

class TriggerWebhookAction(
    var triggerCode: String = ""
) : PlayerActionInterface {
    override val actionName: String
        get() = NAME

    companion object {
        const val NAME = "triggerWebhook"
    }
}
