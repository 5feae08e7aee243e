package com.dorronex.water.domain.util

import com.dorronex.water.data.api.ApiErrorBody
import java.io.IOException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Outcome of a repository call: the decoded [Success.data], or a [Failure] with a message fit to
 * show and, for an HTTP error, the status code.
 */
sealed class DorronexResult<out T> {
    /** The call succeeded with [data]. */
    data class Success<out T>(val data: T) : DorronexResult<T>()

    /**
     * The call failed. [message] is the server's own error text when it sent one; [httpStatus] is
     * set only for an HTTP error response (so 401 and 403 stay apart from a lost connection).
     */
    data class Failure(val message: String?, val httpStatus: Int? = null) : DorronexResult<Nothing>()
}

/**
 * Maps a failed call to a [DorronexResult.Failure]. An HTTP error carries the `error` of the
 * server's [ApiErrorBody] (or a plain message for its status) and keeps the status; a network
 * failure says the server can't be reached.
 */
fun Throwable.toFailure(json: Json): DorronexResult.Failure = when (this) {
    is HttpException -> {
        val status = code()
        val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
        val serverMessage = body?.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.decodeFromString(ApiErrorBody.serializer(), it).error }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
        DorronexResult.Failure(serverMessage ?: statusMessage(status), status)
    }
    is IOException -> DorronexResult.Failure("No connection. Can't reach the server, try again.")
    else -> DorronexResult.Failure(message ?: "Something went wrong.")
}

/** A plain message for an HTTP [status] whose body says nothing. */
private fun statusMessage(status: Int): String = when (status) {
    400 -> "The request was not accepted."
    401 -> "Please sign in again."
    403 -> "You don't have access to this."
    404 -> "Not found."
    409 -> "This was changed meanwhile. Refresh and try again."
    429 -> "Too many attempts. Wait a moment and try again."
    in 500..599 -> "The server had a problem. Try again later."
    else -> "Request failed ($status)."
}
