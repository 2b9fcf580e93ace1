package com.jetbrains.app.daemon.endpoints.runtime.shared

/**
 * A request to the daemon failed: it answered with an error status ([statusCode]), or it could not
 * be reached or its answer not read (no status code).
 */
class DaemonRequestException(
  message: String,
  val statusCode: Int? = null,
  cause: Throwable? = null,
) : Exception(message, cause)
