package com.jetbrains.toolbox.platform.tools.entities.available

/**
 * Outcome of a paged release request. Only Loading exposes its cursor publicly.
 */
sealed interface RequestStatus {
  /**
   * The request is not yet completed, the result is incomplete.
   * If we have a nextPage cursor, then put it here.
   */
  data class Loading(val cursor: ReleaseCrawlCursor? = null) : RequestStatus

  /**
   * The request is fully completed, no more pages needed.
   */
  data class Ok(private val cursor: ReleaseCrawlCursor? = null) : RequestStatus

  /**
   * The request is fully completed, sometimes there is nothing to show.
   */
  data object EmptyResult : RequestStatus

  /**
   * Keeps the cursor reached before the failure, if any.
   */
  data class Error(
    val cause: Throwable,
    private val cursor: ReleaseCrawlCursor? = null
  ) : RequestStatus
}
