/*
 * Registers three POST endpoints under /duration. Each one reads a DurationRequest body and passes
 * an action name, the request id and a duration to EmbeddedServer.duration. It then replies 200 OK
 * with no body.
 */
package com.solvenor.digitalsignageplayer.control

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Route.durationRoutes(embeddedServer: EmbeddedServer) {
    route("/duration") {
        post("/expire") {
            val data = call.receive<DurationRequest>()
            // Expire always passes zero as the duration, so any duration sent in the body is
            // ignored.
            embeddedServer.duration("expire", data.id, 0)
            // If receive or duration throws, this OK reply is skipped.
            call.respond(HttpStatusCode.OK)
        }

        post("/extend") {
            val data = call.receive<DurationRequest>()
            embeddedServer.duration("extend", data.id, data.duration)
            call.respond(HttpStatusCode.OK)
        }

        post("/set") {
            val data = call.receive<DurationRequest>()
            embeddedServer.duration("set", data.id, data.duration)
            call.respond(HttpStatusCode.OK)
        }
    }
}
