/*
 * A generic action whose actionName is its free-form action string; it also carries a creation
 * time, a ttl and a command code.
 */
package com.solvenor.digitalsignageplayer.action

import java.time.LocalDateTime

class PlayerAction(
    var action: String = "",
    var createdDt: LocalDateTime = LocalDateTime.now(),
    var ttl: Int = 0,
    var commandCode: String = ""
) : PlayerActionInterface {
    override val actionName: String
        get() = action
}
