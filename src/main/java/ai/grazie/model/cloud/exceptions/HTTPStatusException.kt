/*
 * Maps an HTTP error status to a typed exception, so callers can catch particular statuses by
 * subclass; each message reads as "HTTP 404: ...".
 */
package ai.grazie.model.cloud.exceptions

/**
 * A service answered with an error status.
 */
sealed class HTTPStatusException(val status: Int, message: String) : RuntimeException("HTTP $status: $message") {
  /**
   * True for 5xx statuses only; every named subclass here is a 4xx, so only Other can be a server
   * error.
   */
  val isServerError: Boolean get() = status in 500..599

  class BadRequest(message: String) : HTTPStatusException(400, message)
  class Unauthorized(message: String) : HTTPStatusException(401, message)
  class Forbidden(message: String) : HTTPStatusException(403, message)
  class NotFound(message: String) : HTTPStatusException(404, message)
  class ContentTooLarge(message: String) : HTTPStatusException(413, message)
  class UnprocessableContent(message: String) : HTTPStatusException(422, message)
  class TooManyRequests(message: String) : HTTPStatusException(429, message)
  class Other(status: Int, message: String) : HTTPStatusException(status, message)

  companion object {
    /**
     * Statuses without a subclass, such as 500 or 418, become Other with the status kept.
     */
    fun of(status: Int, message: String): HTTPStatusException = when (status) {
      400 -> BadRequest(message)
      401 -> Unauthorized(message)
      403 -> Forbidden(message)
      404 -> NotFound(message)
      413 -> ContentTooLarge(message)
      422 -> UnprocessableContent(message)
      429 -> TooManyRequests(message)
      else -> Other(status, message)
    }
  }
}

/** Fails the request as a bad one. */
fun badRequest(message: String): Nothing = throw HTTPStatusException.BadRequest(message)
