/*
 * Common contract for player actions: each one exposes a name that identifies its kind.
 */
package com.solvenor.digitalsignageplayer.action

interface PlayerActionInterface {
    val actionName: String
}
