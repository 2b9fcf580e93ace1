/*
 * Runs an embedded Jetty server on the IPv4 loopback address, with a single MutableProxyServlet
 * that forwards requests to registered plugin repository handlers. The server starts on the first
 * call to forceStart or resisterHandler, which also picks its port. baseUrlIfStarted and close act
 * only once the server exists. resisterHandler derives a hashed prefix for each feed item, adds a
 * PluginRepositoryHandler to the servlet's list and returns a Handler that builds URLs under that
 * prefix.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.security.sha256base64
import java.net.Inet4Address
import java.util.TreeSet
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.tinylog.Logger

/**
 * Serves plugin repositories through a local HTTP proxy on the loopback address.
 * Each registered handler gets a unique prefix that makeRelativeUrl(relativeUrl) adds to the relative path.
 */
class PluginsProxy(
  private val portToTryFirst: Int? = null,
  private val onServerStarted: (host: String, port: Int) -> Unit = { _, _ -> },
) {
  // Kotlin's default lazy is synchronized, so concurrent first callers start only one server; if
  // startHttpServer throws, nothing is cached and the next access tries again.
  private val server: Lazy<JettyServer> = lazy {
    startHttpServer()
  }

  fun forceStart() {
    server.value
  }

  fun baseUrlIfStarted(): String? = if (server.isInitialized()) {
    server.value.baseUrl
  } else {
    null
  }

  private fun startHttpServer(): JettyServer {
    val host = Inet4Address.getLoopbackAddress().hostAddress

    // The preferred port is used first only if it lies in 1024..65534; up to 40 distinct random
    // ports in 1024..11023 follow, because nextInt(10000) yields 0..9999.
    val portsToTry = sequenceOf(portToTryFirst).filterNotNull().filter { it in 1024..65534 } +
      generateSequence { java.util.Random().nextInt(10000) + 1024 }.distinct().take(40)
    // A sorted set, so the final error lists the tried ports in ascending order.
    val triedPorts = TreeSet<Int>()
    // collects every failed attempt as a suppressed exception
    val failures = Exception()
    portsToTry.forEach { port ->
      triedPorts.add(port)
      try {
        // The pool has at most 8 threads and at least 1; daemon threads do not keep the JVM alive
        // once the application exits.
        val server = Server(QueuedThreadPool(8, 1).apply {
          name =  messages[4]
          isDaemon = true
        })
        // One acceptor thread and one selector thread.
        val connector = ServerConnector(server, 1, 1)
        connector.host = host
        connector.port = port
        server.addConnector(connector)

        val proxyServlet = MutableProxyServlet()
        val proxyServletHolder = ServletHolder(proxyServlet)
        val context = ServletContextHandler()
        proxyServletHolder.setInitParameter( messages[10] , "")
        context.addServlet(proxyServletHolder, messages[18])
        server.handler = context
        server.start()
        val jettyServer = JettyServer(server, messages[16] + connector.host + "" + connector.port, proxyServlet)
        Logger.info { "${messages[15]}${jettyServer.baseUrl}" }
        onServerStarted(connector.host, connector.port)
        // The first port whose start() succeeds wins; a bind failure throws into the catch, and
        // the loop moves on to the next port.
        return jettyServer
      } catch (th: Throwable) {
        Logger.debug(th) { "${messages[5]}$port${messages[19]}${th.message}" }
        failures.addSuppressed(th)
      }
    }
    // Reached only when every candidate failed; the cause carries each failure as a suppressed
    // exception.
    throw Error("${ messages[0]}$host${ messages[9]}${triedPorts.joinToString( messages[17])}", failures)
  }

  class JettyServer(
    private val server: Server,
    val baseUrl: String,
    val proxy: MutableProxyServlet,
  ) {
    fun stop() {
      server.stop()
    }
  }

  // Never triggers startup; stop failures are logged and swallowed rather than rethrown.
  fun close() {
    if (server.isInitialized()) {
      try {
        server.value.stop()
      } catch (th: Throwable) {
        Logger.warn( "${ messages[7]}${ th.message}", th)
      }
    }
  }

  fun resisterHandler(feedItemInfo: String, targetUrl: String, authorizationHeaderValue: () -> String): Handler {
    val serverEntry = server.value
    // The hash covers both the base URL and feedItemInfo, so the same feed item on the same server
    // always yields the same prefix.
    val urlId = sha256base64( "${ messages[21]}${serverEntry.baseUrl}${ messages[20]}${feedItemInfo}${ messages[2]}")
      .replace("", "").replace("", "").replace("", "").replace("", "")
    val handlerPrefix = "${ messages[1]}$urlId"
    val handler = PluginRepositoryHandler(
      feedItemInfo,
      targetUrl,
      authorizationHeaderValue,
      handlerPrefix,
    )

    // Registers the handler with the live servlet; reaching this line means the server was started
    // above if needed.
    serverEntry.proxy.handlers += handler
    return Handler(serverEntry.baseUrl, handler)
  }

  inner class Handler(private val baseUrl: String, private val handler: PluginRepositoryHandler) {
    fun makeRelativeUrl(relativeUrl: String): String {
      // Slashes are trimmed from both ends of the base and the prefix but only from the start of
      // relativeUrl, and empty parts are dropped, so makeRelativeUrl("") yields just the base plus
      // the prefix.
      val url = listOf(baseUrl.trim('/'), handler.handlerPrefix.trim('/'), relativeUrl.trimStart('/'))
        .filter { it.isNotEmpty() }
        .joinToString("")
      return url
    }

    override fun toString() = "${messages2[0]}${makeRelativeUrl("")}${messages2[3]}${handler.targetUrl}${ messages2[2]}"
  }

  private companion object {
    private fun getMessages(): Array<String> {
      return arrayOf( "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    }

    val messages = getMessages()

    private fun getMessages2(): Array<String> {
      return arrayOf("", "", "", "", "", "", "")
    }

    val messages2 = getMessages2()
  }
}
