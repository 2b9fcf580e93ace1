/*
 * Implements BodyProvider by letting ktor deserialize the response into the stored TypeInfo and
 * casting the result to T.
 */
package com.jetbrains.jcp.client.infrastructure

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo

@PublishedApi
internal class TypedBodyProvider<T : Any>(
    private val type: TypeInfo
) : BodyProvider<T> {

    override suspend fun body(response: HttpResponse): T? =
        response.call.body(type) as T
}
