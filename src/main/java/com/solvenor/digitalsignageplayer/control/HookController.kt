/*
 * Registers a POST /trigger endpoint that reads a TriggerRequest body, passes its trigger and id
 * to the EmbeddedServer, and replies 200 OK.
 */
package com.solvenor.digitalsignageplayer.control

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlin.reflect.typeOf

/**
 * Add hooks routes
 */
fun Route.triggerRoutes(embeddedServer: EmbeddedServer) {
    route("/trigger") {
        post {
            // A body that deserializes to null is treated like a body of the wrong type, so the
            // handler throws instead of responding.
            call.receiveNullable<TriggerRequest>()?.let {
                embeddedServer.trigger(it.trigger, it.id)
                call.respond(HttpStatusCode.OK)
            } ?: throw CannotTransformContentToTypeException(typeOf<TriggerRequest>())
        }
    }
}
