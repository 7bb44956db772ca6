/*
 * Serves files from the configured library directory over GET, but only to loopback clients and
 * only when the library-relative, canonicalized path does not start with a restricted prefix. The
 * path is then checked again to lie inside the root before the file is sent.
 */
package com.solvenor.digitalsignageplayer.control

import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.origin
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File

fun Route.staticWithRestrictions() {
    // Matching is by string prefix, so "/cef" also blocks "/cefcache" and "/config.xml" blocks
    // "/config.xml.bak".
    val restrictedPaths = listOf(
        "/id_rsa",
        "/hardwarekey",
        "/cacheManager.xml",
        "/config.xml",
        "/requiredFiles.xml",
        "/schedule.xml",
        "/interrupt.json",
        "/pop.db",
        "/cef")

    get("/{filename...}") {
        // With no path segments the filename is empty, and the library root itself is resolved.
        val filename = call.parameters.getAll("filename")?.joinToString("/") ?: ""
        // The file's path within the library, with "." and ".." resolved, so that another spelling
        // of a restricted name is still caught below.
        val requestPath = "/" + File(ApplicationSettings.getDefault().libraryPath, filename).canonicalFile
            .toRelativeString(File(ApplicationSettings.getDefault().libraryPath).canonicalFile)

        // The address comes from the request origin; any other host falls to the Forbidden branch.
        val isLocalhost = call.request.origin.remoteHost == "127.0.0.1" ||
                call.request.origin.remoteHost == "localhost" ||
                call.request.origin.remoteHost == "::1"
        val isRestricted = restrictedPaths.any { path ->
            requestPath.startsWith(path)
        }
        when {
            isLocalhost && !isRestricted -> {
                val libraryRoot = ApplicationSettings.getDefault().libraryPath
                val file = File(libraryRoot, filename)
                
                // Prevent path traversal
                val libraryCanonical = File(libraryRoot).canonicalPath
                val fileCanonical = file.canonicalPath
                
                // A filename that escapes the root yields "/../…" above, which matches no
                // restricted prefix, so this check is what refuses it; Path.startsWith compares
                // whole path components.
                if (!File(fileCanonical).toPath().startsWith(File(libraryCanonical).toPath())) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond("Access Denied")
                    return@get
                }

                // Directories and missing paths both get 404.
                if (file.exists() && file.isFile) {
                    call.respondFile(file)
                } else {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond("File not found")
                }
            }
            else -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond("Access Denied")
            }
        }
    }
}
