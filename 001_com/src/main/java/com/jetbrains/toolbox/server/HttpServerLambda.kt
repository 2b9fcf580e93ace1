/*
 * Returns whatever server the host holds at the moment of each call.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpServer

internal class HttpServerLambda(private val host: ServerHost) : () -> HttpServer {
   override fun invoke(): HttpServer {
      return this.host.getServer()
   }
}
