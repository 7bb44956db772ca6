/*
 * Exposes a POST /fault endpoint that records a reported widget fault as an unsafe widget in the
 * CacheManager singleton. The body is read as a FaultRequest and the widget ID is parsed from its
 * key. Code, reason and ttl are passed on unchanged, and a bad key gets a 400 with a text reason.
 */
package com.solvenor.digitalsignageplayer.control

import android.util.Log
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.logic.UnsafeFaultCodes
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlin.reflect.typeOf

fun Route.faultRoutes() {
    route("/fault") {
        post {
            val data = call.receiveNullable<FaultRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<FaultRequest>())

            // The widget ID is the part of the key after the first "_"
            if (data.key.contains("_")) {
                // split keeps only the segment between the first and second underscores, so
                // "w_12_x" gives 12, while "w_" or "w_ab" gives null.
                val widgetId = data.key.split("_")[1].toIntOrNull()

                if (widgetId == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond("Invalid widget ID")
                    return@post
                }

                Log.d("FaultController", "FAULT ${data.code} - Widget $widgetId: ${data.reason}")
                // Recorded as an unsafe widget, which FaultsAgent reports; the code is the fault's ordinal.
                CacheManager.getInstance().addUnsafeWidget(UnsafeFaultCodes.entries[data.code], widgetId.toString(), data.reason, data.ttl)
                call.respond(HttpStatusCode.OK)
            } else {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid key format")
            }
        }
    }
}
