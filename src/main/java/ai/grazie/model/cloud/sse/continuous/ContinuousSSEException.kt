package ai.grazie.model.cloud.sse.continuous

/**
 * A stream of server-sent events broke off.
 */
sealed class ContinuousSSEException(message: String) : RuntimeException(message) {
  /** The stream ended before its last event. */
  class PrematureEnd(message: String) : ContinuousSSEException(message)

  /** The server sent an error event. */
  class Error(message: String) : ContinuousSSEException(message)
}
