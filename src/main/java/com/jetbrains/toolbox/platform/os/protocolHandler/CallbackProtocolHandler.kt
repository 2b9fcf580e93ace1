package com.jetbrains.toolbox.platform.os.protocolHandler

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import org.tinylog.kotlin.Logger

/**
 * Waits for a web flow (an OAuth authorization, for example) to come back to the program through
 * a jetbrains://callback/[path]?... link.
 */
interface CallbackProtocolHandler {
  /**
   * Runs [openFlow] (which sends the user to the page that ends on the callback link) and suspends
   * until the link for [path] arrives; answers its query parameters.
   */
  suspend fun awaitCallback(path: String, openFlow: () -> Unit): Map<String, String>

  class Impl : CallbackProtocolHandler, ProtocolHandler {
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Map<String, String>>>()

    override suspend fun awaitCallback(path: String, openFlow: () -> Unit): Map<String, String> {
      val key = path.trim('/')
      val answer = CompletableDeferred<Map<String, String>>()
      // A newer wait for the same path replaces the older one, which is cancelled.
      pending.put(key, answer)?.cancel()
      try {
        openFlow()
        return answer.await()
      } finally {
        pending.remove(key, answer)
      }
    }

    override suspend fun canHandle(uri: URI): Boolean = uri.host == "callback"

    override suspend fun handle(uri: URI) {
      val key = uri.path.orEmpty().trim('/')
      val waiting = pending[key]
      if (waiting == null) {
        Logger.warn("No one waits for the callback '$key'")
        return
      }
      waiting.complete(parseQuery(uri.rawQuery))
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
      rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { parameter ->
        val name = parameter.substringBefore('=')
        val value = parameter.substringAfter('=', "")
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
      }
  }
}
