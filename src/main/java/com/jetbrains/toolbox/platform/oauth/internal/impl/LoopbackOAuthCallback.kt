package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The loopback redirect of a native app (RFC 8252): a local HTTP endpoint on a port chosen once per
 * run, listening only while a login waits for it. The authorization page is opened in the
 * browser.
 */
internal class LoopbackOAuthCallback(private val urlHandler: UrlHandler) : OAuthCallback {
  private val port: Int by lazy {
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
  }

  override val url: Url by lazy { Url("http://127.0.0.1:$port$CALLBACK_PATH") }

  // One login at a time can own the port.
  private val mutex = Mutex()

  override suspend fun awaitCallback(authorizationRequest: Url): Map<String, String> = mutex.withLock {
    val parameters = CompletableDeferred<Map<String, String>>()
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
      routing {
        get(CALLBACK_PATH) {
          call.respondText("You can close the page", ContentType.Text.Html)
          parameters.complete(call.request.queryParameters.entries().associate { it.key to it.value.first() })
        }
      }
    }.start(wait = false)
    try {
      urlHandler.openUrl(authorizationRequest.toString())
      parameters.await()
    }
    finally {
      server.stop(0, 0)
    }
  }

  private companion object {
    const val CALLBACK_PATH = "/oauth/callback"
  }
}
