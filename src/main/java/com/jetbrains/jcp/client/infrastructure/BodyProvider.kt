/*
 * Defines a one-method, suspendable strategy that turns a raw ktor response into a typed body,
 * which may be null.
 */
package com.jetbrains.jcp.client.infrastructure

import io.ktor.client.statement.HttpResponse

fun interface BodyProvider<T> {

    suspend fun body(response: HttpResponse): T?
}
