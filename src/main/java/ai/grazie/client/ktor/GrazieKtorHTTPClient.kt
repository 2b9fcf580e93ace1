/*
 * Carries the client library's requests over a Ktor client. Plain calls read the whole body, turn
 * a status of 400 or more into an HTTPStatusException and return text and headers. Streaming calls
 * parse the server-sent events of the answer into a cold Flow of each event's data. Two shared
 * clients are built lazily on the CIO engine.
 */
package ai.grazie.client.ktor

import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The HTTP transport of the client library over a Ktor client.
 */
class GrazieKtorHTTPClient(private val client: HttpClient) : SuspendableHTTPClient {
  /**
   * Adds each value of a header as its own header line. A per-request timeout is set only when the
   * options give one; both shared clients install HttpTimeout.
   */
  private fun HttpRequestBuilder.apply(options: RequestOptions) {
    for ((name, values) in options.requestHeaders.asMap()) {
      for (value in values) header(name, value)
    }
    options.timeoutMillis?.let { timeout { requestTimeoutMillis = it } }
  }

  private suspend fun HttpResponse.toResponse(): HTTPResponse {
    // The body is read before the status check so that an error's text goes into the exception.
    val text = bodyAsText()
    if (status.value >= 400) throw HTTPStatusException.of(status.value, text)
    val headers = HeaderCollection()
    this.headers.forEach { name, values -> values.forEach { headers.add(name, it) } }
    // An empty body becomes null content.
    return HTTPResponse(status.value, text.ifEmpty { null }, headers)
  }

  override suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse =
    client.post(url) {
      apply(options)
      contentType(ContentType.Application.Json)
      setBody(body)
    }.toResponse()

  override suspend fun get(url: String, options: RequestOptions): HTTPResponse =
    client.get(url) { apply(options) }.toResponse()

  /**
   * Nothing is sent until the flow is collected, and each collection sends the request again.
   */
  override fun stream(url: String, body: ByteArray, options: RequestOptions): Flow<String> = flow {
    client.preparePost(url) {
      apply(options)
      contentType(ContentType.Application.Json)
      header("Accept", "text/event-stream")
      setBody(body)
    }.execute { response ->
      if (response.status.value >= 400) throw HTTPStatusException.of(response.status.value, response.bodyAsText())
      val channel = response.bodyAsChannel()
      val data = StringBuilder()
      while (true) {
        // Null means the stream has ended.
        val line = channel.readUTF8Line() ?: break
        when {
          // A blank line ends an event.
          line.isEmpty() -> if (data.isNotEmpty()) {
            emit(data.toString())
            data.clear()
          }
          // Several data lines of one event are joined by newlines, and only one space after the
          // colon is dropped: "data: a", "data: b" and then a blank line emit "a\nb". Lines of any
          // other field fall through the when and are dropped.
          line.startsWith("data:") -> {
            if (data.isNotEmpty()) data.append('\n')
            data.append(line.removePrefix("data:").removePrefix(" "))
          }
        }
      }
      // A last event that is not followed by a blank line is still emitted.
      if (data.isNotEmpty()) emit(data.toString())
    }
  }

  /** The shared clients. */
  object Client {
    val default: GrazieKtorHTTPClient by lazy {
      GrazieKtorHTTPClient(HttpClient(CIO) { install(HttpTimeout) })
    }

    /**
     * 60,000 ms applies unless a request's options set their own timeout.
     */
    val withOneMinuteTimeout: GrazieKtorHTTPClient by lazy {
      GrazieKtorHTTPClient(HttpClient(CIO) {
        install(HttpTimeout) { requestTimeoutMillis = 60_000 }
      })
    }
  }
}
