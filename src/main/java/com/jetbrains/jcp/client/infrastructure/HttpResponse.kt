/*
 * Wraps a ktor response together with a BodyProvider. Success is read from the status code, and
 * the body is decoded only when body() is called, by the supplied provider.
 */
package com.jetbrains.jcp.client.infrastructure

import io.ktor.http.Headers
import io.ktor.http.isSuccess

open class HttpResponse<T : Any>(
    val response: io.ktor.client.statement.HttpResponse,
    private val provider: BodyProvider<T>
) {

    /**
     * Headers are copied at construction into a map keyed by header name, and each name keeps all
     * of its values.
     */
    private val headers: MutableMap<String, List<String>> = mapEntries(response.headers)

    val success: Boolean
        get() = response.status.isSuccess()

    suspend fun body(): T? = provider.body(response)

    companion object {
        private fun mapEntries(headers: Headers): MutableMap<String, List<String>> {
            return buildMap {
                headers.entries().onEach { put(it.key, it.value) }
            }.toMutableMap()
        }
    }
}
