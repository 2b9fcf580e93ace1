/*
 * Carries optional per-request connect, request and socket timeouts in milliseconds, where null
 * leaves a timeout unset.
 */
package com.jetbrains.jcp.client.infrastructure

data class RequestTimeoutConfig(
    val connectTimeoutMillis: Long? = null,
    val requestTimeoutMillis: Long? = null,
    val socketTimeoutMillis: Long? = null
      )
