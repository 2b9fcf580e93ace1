/*
 * Answers proxy authentication challenges for outgoing requests. If a challenge uses the expected
 * scheme, the request is rebuilt with a proxy authorization header made from the stored user name
 * and password in SettingsManager. Otherwise the proxy's host and port are handed to
 * SettingsManager to request credentials, and no request is returned. The header name and scheme
 * come from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import d.Authenticator
import d.Credentials
import d.Request
import d.Response
import d.Route
import java.net.InetSocketAddress

class ProxyAuthenticator(private val settings: SettingsManager) : Authenticator {
  override fun authenticate(route: Route?, response: Response): Request? {
    // A challenge with the expected scheme is answered with the configured proxy credentials
    if(response.challenges().any {
        // The scheme match ignores case, and a single matching challenge among several is enough.
        it.scheme.equals(strings[1], true)
    }) {
      return response.request.withProxyAuthorization()
    }

    // host and port stay null when there is no route, no proxy, or the proxy address is not an
    // InetSocketAddress.
    val address = route?.proxy?.address() as? InetSocketAddress
    var host: String? = address?.hostName
    var port: Int? = address?.port
    // Blocks the calling thread until the credential request completes, then returns null, so this
    // response gets no rebuilt request.
    runBlocking {
      settings.requestProxyCredentials(host, port)
    }
    return null
  }

  private fun Request.withProxyAuthorization(): Request {
    val proxyCredentials = settings.snapshot().proxy.credentials.value
    // With no stored user name, the request is returned unchanged and carries no authorization
    // header.
    if (proxyCredentials.isEmpty()) return this

    val proxyPassword = settings.getStoredValue()
    val credentials = Credentials.basic(proxyCredentials, proxyPassword)
    return newBuilder().header(strings[3], credentials).build()
  }

  private companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val result = ArrayList<String>()
      decodeSegment("", 8, 123, result)
      decodeSegment("", 8, 35, result)
      return result.toTypedArray()
    }

    // Each piece is preceded by a char holding its length; the first length is given
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        into.add(unmask(key, prepare(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
      }
    }

    private fun prepare(piece: String): CharArray {
      val chars = piece.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 115
          1 -> 25
          2 -> 75
          3 -> 77
          4 -> 71
          5 -> 111
          else -> 59
        }
        // Each char is xored with the key combined with a mask that repeats every seven positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
