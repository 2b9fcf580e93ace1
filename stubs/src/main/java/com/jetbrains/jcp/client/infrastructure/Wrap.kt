// Stand-in for the generated HTTP client's infrastructure: wraps a raw response with a body decoder.
package com.jetbrains.jcp.client.infrastructure

import io.ktor.util.reflect.typeInfo

/** This response, whose body decodes as [T]. */
inline fun <reified T : Any> io.ktor.client.statement.HttpResponse.wrap(): HttpResponse<T> =
  HttpResponse(this, TypedBodyProvider(typeInfo<T>()))
