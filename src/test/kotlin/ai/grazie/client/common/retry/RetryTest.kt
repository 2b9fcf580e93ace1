/*
 * Checks that withHttpBackoff on a client runs the given block once when it succeeds and hands
 * back the block's own value.
 */
package ai.grazie.client.common.retry

import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.utils.mpp.LoggerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

class RetryTest {
  @Test
  fun `the client's backoff runs the block once and returns its result`() = runBlocking {
    // Every request method throws, so the test fails if the backoff itself sends, gets or streams
    // anything.
    val client = object : SuspendableHTTPClient {
      override suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse = error("unused")
      override suspend fun get(url: String, options: RequestOptions): HTTPResponse = error("unused")
      override fun stream(url: String, body: ByteArray, options: RequestOptions): Flow<String> = error("unused")
    }
    var calls = 0

    val result = client.withHttpBackoff(LoggerFactory.create("RetryTest")) { calls++; "done" }

    assertEquals("done", result)
    // A single call shows that a successful first attempt is not repeated.
    assertEquals(1, calls)
  }
}
