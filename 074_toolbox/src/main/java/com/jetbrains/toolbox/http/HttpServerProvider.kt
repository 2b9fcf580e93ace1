/*
 * Supplies an HttpServer by asking LocalHttpServer to create one for the given server instance.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpServer

internal class HttpServerProvider(private val server: LocalHttpServer) : () -> HttpServer {
    override operator fun invoke(): HttpServer {
        return LocalHttpServer.createServer(server)
    }
}
