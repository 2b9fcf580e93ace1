package com.intellij.station.comms.common

/**
 * Ends a station request with [statusCode] and [message] as its answer.
 */
class StationHttpException(val statusCode: Int, message: String) : Exception(message)

/**
 * A station request that could not be made or answered.
 */
class StationServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
