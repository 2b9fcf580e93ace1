/*
 * Owns one lazily created local HttpServer and mounts handlers on it. The first read of server,
 * for example from register, runs createServer. That tries ports from a generated sequence on the
 * local address, gives the server a cached pool of daemon threads and starts it. register then
 * adds a context for the handler's route and wraps it in a ServerContextHandle, which later
 * removes it through the same server. hooks is companion-wide state, read once per server
 * creation.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.AbstractAction
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.j.z3
import kotlin.j.zZ
import kotlin.m.AZ

import org.tinylog.Wy

class HttpServerManager {
  /**
   * Resolved once, on first use, by LocalAddressProvider. The bind address and the failure message
   * both use it.
   */
  private val localAddress: InetAddress by lazy(LocalAddressProvider)

  internal val dispatcher: z3 = zZ.b

  private val executor: Lazy<ExecutorService> = lazy(ExecutorProvider)

  /**
   * Kotlin's default lazy is synchronized, so concurrent first callers share one started server.
   */
  internal val server: Lazy<HttpServer> = lazy(ServerProvider())

  fun register(handler: ResourceHandler): ServerContextHandle {
    val server = this.server.value
    // The JDK server throws if a context already exists for this route.
    val context = server.createContext(handler.route, handler)
    return ServerContextHandle(this, ProxyUrls.baseUrl(server), handler, context)
  }

  private fun createServer(): HttpServer {
    // Read once, so the whole loop sees one value.
    val currentHooks = hooks
    // Gathers every failed attempt as a suppressed exception and becomes the cause of the final
    // Error.
    val error = Exception()
    // A sorted set, so the message lists the tried ports in ascending order without repeats.
    val failedPorts = TreeSet<Int>()
    for (port in AZ.b(AZ.d(generateSequence(PortGenerator(this))), 40)) {
      failedPorts.add(port)
      try {
        // A backlog of 0 lets the system pick its default queue size. The server is started before
        // it is returned.
        return HttpServer.create(InetSocketAddress(localAddress, port), 0).also {
          it.executor = executor.value
          it.start()
          Wy.a(ServerAddressLabel(it))
        }
      }
      catch (z: Throwable) {
        error.addSuppressed(z)
        // With hooks set, the first failure ends the search.
        if (currentHooks != null) {
          break
        }
      }
    }
    // Reached when all attempts failed or hooks cut the loop short.
    throw Error("${STRINGS[6]}${localAddress.hostAddress}${STRINGS[5]}${failedPorts.joinToString(STRINGS[4])}", error)
  }

  companion object {
    // Two runs of length-prefixed encoded segments, each run decoded with its own seed
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      // Two runs fill seven slots. After the first run's data is used up, data, length and seed
      // are reset once, and the second run ends the loop.
      val table = arrayOfNulls<String>(7)
      var index = 0
      var data = ""
      var length = 12
      var seed = 98
      var offset = -1
      var lastRun = false
      while (true) {
        offset++
        table[index++] = decode(seed, prepare(data.substring(offset, offset + length)))
        offset += length
        if (offset < data.length) {
          length = data[offset].code
          continue
        }
        if (lastRun) {
          break
        }
        data = ""
        length = 2
        seed = 2
        offset = -1
        lastRun = true
      }
      table as Array<String>
    }

    /**
     * Shared by all managers. createServer and ServerContextHandle.resolve read it.
     */
    var hooks: Array<AbstractAction>? = null

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 69
          1 -> 124
          2 -> 21
          3 -> 99
          4 -> 33
          5 -> 43
          else -> 55
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * An inner class, so invoke can call the enclosing manager's createServer.
   */
  private inner class ServerProvider internal constructor() : () -> HttpServer {

    override fun invoke(): HttpServer {
      return createServer()
    }
  }

  private object ExecutorProvider : () -> ExecutorService {
    /**
     * A cached pool reuses idle threads and creates new ones on demand, named by
     * NamedThreadFactory.
     */
    override fun invoke(): ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory())
  }
}
