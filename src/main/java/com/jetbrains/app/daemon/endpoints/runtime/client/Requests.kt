package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

private val daemonJson = Json {
  encodeDefaults = true
  ignoreUnknownKeys = true
}

/**
 * Runs one request to the daemon; whatever fails in it (the connection, the status, the body)
 * reaches the caller as a [DaemonRequestException]. Cancellation passes through.
 */
suspend fun <T> handleExceptions(block: suspend () -> T): T =
  try {
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: DaemonRequestException) {
    throw e
  } catch (t: Throwable) {
    throw DaemonRequestException("Daemon request failed: ${t.message ?: t.javaClass.name}", null, t)
  }

/** Throws a [DaemonRequestException] with the status and the body when the daemon answered with an error. */
suspend fun throwOnError(response: HttpResponse) {
  if (response.status.isSuccess()) return
  val body = runCatching { response.bodyAsText() }.getOrDefault("")
  throw DaemonRequestException(
    "${response.call.request.method.value} ${response.call.request.url.encodedPath}: ${response.status}${if (body.isNotEmpty()) " $body" else ""}",
    response.status.value,
  )
}

fun <T> HttpRequestBuilder.setJsonBody(value: T, serializer: SerializationStrategy<T>) {
  contentType(ContentType.Application.Json)
  setBody(daemonJson.encodeToString(serializer, value))
}

suspend fun <T> HttpResponse.jsonBody(deserializer: DeserializationStrategy<T>): T =
  daemonJson.decodeFromString(deserializer, bodyAsText())
