package ai.grazie.client.common

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.HeaderCollection
import kotlinx.coroutines.flow.Flow

/**
 * The HTTP transport of the client library. A status of 400 and above is thrown as an
 * [ai.grazie.model.cloud.exceptions.HTTPStatusException].
 */
interface SuspendableHTTPClient {
  /** POSTs [body] (JSON) to [url]. */
  suspend fun send(url: String, body: ByteArray, options: RequestOptions = RequestOptions()): HTTPResponse

  /** GETs [url]. */
  suspend fun get(url: String, options: RequestOptions = RequestOptions()): HTTPResponse

  /** POSTs [body] (JSON) to [url] and gives the data of each server-sent event of the answer. */
  fun stream(url: String, body: ByteArray, options: RequestOptions = RequestOptions()): Flow<String>

  /**
   * Adds the AI service's authorization to each request of [delegate]: the user's token and the
   * application's name and version (when [auth] is given; without it the requests go unauthorized,
   * as for getting a token).
   */
  class WithV5(val delegate: SuspendableHTTPClient, val auth: AuthData? = null) : SuspendableHTTPClient {
    private fun RequestOptions.withAuth(): RequestOptions {
      val auth = auth ?: return this
      val headers = HeaderCollection().set("Authorization", "Bearer ${auth.grazieAuthToken}")
      auth.grazieAgent?.let { headers.set("User-Agent", "${it.name}/${it.version}") }
      return RequestOptions(requestHeaders = requestHeaders + headers, timeoutMillis = timeoutMillis)
    }

    override suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse =
      delegate.send(url, body, options.withAuth())

    override suspend fun get(url: String, options: RequestOptions): HTTPResponse = delegate.get(url, options.withAuth())

    override fun stream(url: String, body: ByteArray, options: RequestOptions): Flow<String> =
      delegate.stream(url, body, options.withAuth())
  }
}
