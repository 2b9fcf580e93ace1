package com.jetbrains.toolbox.network.httpServer

import java.net.InetAddress

/**
 * The program's own HTTP server on the loopback address.
 */
interface BuiltInServer {
  val address: InetAddress
  val port: Int
}

data class ServerAddress(val host: String, val port: Int)
