/*
 * Starts a JDK HttpServer on the loopback address with three contexts and sends requests to it
 * through a DownloadSessionImpl. /config records the Authorization and Accept headers of each
 * request and answers with a short JSON body. /missing answers 404 with no body. /cut announces
 * 100 bytes but sends only five before it throws. Each test makes one request and checks the
 * result type and body, and the session and server are closed after every test.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/**
 * The session the download manager hands out: a GET carries the caller's authorization and asks
 * for JSON when told to, and the server's status becomes the download result.
 */
class DownloadSessionImplTest {
  /**
   * Filled on the server's thread and read by the test after the call has returned.
   */
  private val seenHeaders = mutableListOf<Pair<String?, String?>>()

  /**
   * Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/config") { exchange ->
      seenHeaders += exchange.requestHeaders.getFirst("Authorization") to exchange.requestHeaders.getFirst("Accept")
      val body = """{"ok":true}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    createContext("/missing") { exchange ->
      exchange.sendResponseHeaders(404, -1)
      exchange.close()
    }
    createContext("/cut") { exchange ->
      // The body is cut short of its announced length: the server drops the connection.
      exchange.sendResponseHeaders(200, 100)
      exchange.responseBody.apply { write("short".toByteArray()); flush() }
      throw IOException("cut short")
    }
    start()
  }

  private val settingsManager = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings())
    override var proxyPassword: String = ""
    override var apiKeyHeaderValue: String = ""
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
      settings.value = transform(settings.value)
    }
  }

  /**
   * Built with no certificate context or cache location and with empty interceptor and
   * header-contributor lists.
   */
  private val session = DownloadSessionImpl(
    settingsManager = settingsManager,
    certificateContext = null,
    proxyAuthenticator = ProxyAuthenticator(settingsManager) {},
    downloadCacheLocation = null,
    authInterceptors = emptyList(),
    customHeaderContributors = emptyList(),
    dispatcher = dispatcher,
  )

  /**
   * The real port is read from the bound address, since port 0 was requested.
   */
  private val base get() = "http://127.0.0.1:${server.address.port}"

  @AfterTest
  fun stop() {
    // The session is closed before the server stops.
    session.close()
    server.stop(0)
  }

  @Test
  fun `a GET sends the authorization, asks for JSON and returns the body`() = runBlocking {
    // isJson true is what should put application/json into the Accept header checked below.
    val (result, bytes) = session.getAsync("$base/config", 1024, null, "Bearer token", isJson = true)

    assertIs<DownloadResult.Downloaded>(result)
    assertEquals("""{"ok":true}""", bytes.decodeToString())
    // Exactly one request reached /config, carrying both headers.
    assertEquals(listOf<Pair<String?, String?>>("Bearer token" to "application/json"), seenHeaders)
  }

  @Test
  fun `a missing resource is a failure with no body`() = runBlocking {
    val (result, bytes) = session.getAsync("$base/missing", 1024)

    assertIs<DownloadResult.Failed>(result)
    assertTrue(bytes.isEmpty())
  }

  @Test
  fun `a POST answer whose body breaks off is a failure`(): Unit = runBlocking {
    // The body stops at five of the 100 announced bytes, so a 200 status alone must not count as
    // success.
    val (result, _) = session.post("$base/cut", mapOf("a" to "b"))

    assertIs<DownloadResult.Failed>(result)
  }
}
