/*
 * Supplies the server's host-and-port base URL through WB, reading the server's address again on
 * each call to a.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.cache.ServerAddresses.baseUrl
import com.sun.net.httpserver.HttpServer
import org.tinylog.WB

private class ServerUrlSupplier<T : Any>(private val server: HttpServer) : WB<Any> {
  override fun a(): Any = "" + server.baseUrl
}
