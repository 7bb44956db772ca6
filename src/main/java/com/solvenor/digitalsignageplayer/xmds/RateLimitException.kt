/*
 * Exception for a rate-limited request, carrying how many seconds to wait before retrying.
 */
package com.solvenor.digitalsignageplayer.xmds

class RateLimitException(message: String, val retryAfterSeconds: Int) : Exception(message) {

}
