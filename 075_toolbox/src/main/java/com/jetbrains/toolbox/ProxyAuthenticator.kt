/*
 * Implements I9.a to answer a proxy challenge. If any element of response.b() has an a() value
 * starting with a fixed prefix, the call returns response.d() rebuilt with a value derived from
 * the configured user name and password. Otherwise it tells the auth listener the proxy's
 * host:port and returns null. The settings, the password and the listener are read from the
 * ProxyInfoHolder on every call, so changes there apply to the next challenge.
 */
package com.jetbrains.toolbox

import c.I9
import c.JE
import c.J_
import c.Kf
import c.Km

class ProxyAuthenticator(private val context: ProxyInfoHolder) : I9 {

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Splits two length-prefixed blobs into chunks and decodes each chunk with its blob's key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(4)
      var count = 0
      var blob = ""
      var key = 5
      var chunkLength = 8
      var position = -1
      var onSecondBlob = false
      while (true) {
        position++
        result[count++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
        } else if (onSecondBlob) {
          break
        } else {
          onSecondBlob = true
          blob = ""
          key = 44
          chunkLength = 17
          position = -1
        }
      }
      return result as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 31
          1 -> 123
          2 -> 20
          3 -> 20
          4 -> 8
          5 -> 86
          else -> 23
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun a(route: Km?, response: Kf): J_? {
    // The prefix test ignores case, and the route argument is never read.
    return if (response.b().any { it.a().startsWith(strings[2], true) }) {
      withCredentials(response.d())
    } else {
      val host = context.proxySettings().host()
      val port = context.proxySettings().port()
      // For host proxy and port 8080, the listener receives "proxy:8080".
      context.authListener().onAuthenticationRequired("$host:$port")
      null
    }
  }

  private fun withCredentials(request: J_): J_ {
    val user = context.proxySettings().userName()
    // An empty user name returns the request unchanged. Otherwise the result of JE.a(user,
    // password) is added under a fixed name and the request is rebuilt.
    if (user.isEmpty()) {
      return request
    }
    val auth = JE.a(user, context.password())
    return request.b().a(strings[1], auth).b()
  }
}
