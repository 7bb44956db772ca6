/*
 * Holds one unsafe-item record: when it was recorded, its kind, fault code, layout, id, reason and
 * ttl.
 */
package com.solvenor.digitalsignageplayer.logic

import java.util.Date

data class UnsafeItem(
    var dateTime: Date,
    var type: UnsafeItemType,
    var code: UnsafeFaultCodes,
    var layoutId: Int,
    var id: String,
    var reason: String,
    var ttl: Int
    ) {

}
