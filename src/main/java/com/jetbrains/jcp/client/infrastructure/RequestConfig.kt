/*
 * Describes one request: method, path, header, query and param maps, an authentication flag,
 * optional timeouts and an optional body of type T.
 */
package com.jetbrains.jcp.client.infrastructure

import io.ktor.http.HttpMethod

/**
 * Each instance gets fresh default maps, so values can be added in place; copy() gives the new
 * instance the same map objects.
 */
data class RequestConfig<T>(
    val method: HttpMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    private val params: MutableMap<String, Any> = mutableMapOf(),
    val query: MutableMap<String, List<String>> = mutableMapOf(),
    private val requiresAuthentication: Boolean,
    val timeoutConfig: RequestTimeoutConfig? = null,
    private val body: T? = null
      )
