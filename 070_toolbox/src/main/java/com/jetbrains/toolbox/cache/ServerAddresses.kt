/*
 * Adds a baseUrl property giving a server's bound host address and port, joined by a colon.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpServer

internal object ServerAddresses {
  val HttpServer.baseUrl: String
    get() = "" + address.address.hostAddress + ':' + address.port
}
