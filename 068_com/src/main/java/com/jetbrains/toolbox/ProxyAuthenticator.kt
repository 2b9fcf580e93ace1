/*
 * Supplies OkHttp proxy authentication. When a response carries a challenge whose scheme matches
 * table entry 2, the request is retried with basic credentials built from the stored proxy
 * username and password. Otherwise the settings manager is told synchronously that the proxy host
 * and port need credentials, and null is returned. The header name and scheme come from a string
 * table that the companion builds once when it loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.net.InetSocketAddress

class ProxyAuthenticator(private val settings: SettingsManager) : Authenticator {
  override fun authenticate(route: Route?, response: Response): Request? {

    // Schemes are compared ignoring case, and a response with no challenges counts as no match.
    val hasChallenge = response.challenges().any {
      it.scheme.equals(proxyStrings[2], true)
    }

    return if (hasChallenge) {
      addProxyAuthorizationHeader(response.request)
    }
    else {
      // Host and port are read only from an InetSocketAddress; otherwise both stay null and are
      // interpolated as text. There is no separator, so host proxy with port 8080 yields
      // proxy8080.
      val proxy = route?.proxy?.address() as? InetSocketAddress
      val proxyUrl = proxy?.hostName
      val proxyPort = proxy?.port

      // runBlocking holds OkHttp's calling thread until the suspend notification finishes, and the
      // cast requires the manager to be a SettingsManagerImpl.
      runBlocking {
        (settings as SettingsManagerImpl).proxyCredentialsRequired("$proxyUrl$proxyPort")
      }

      // Returning null makes OkHttp stop retrying and hand the challenge response back to the
      // caller.
      null
    }
  }

  private fun addProxyAuthorizationHeader(request: Request): Request {
    val settings = settings.settings.value as SelfSettings
    val user = settings.proxy.auth.username

    // With no username configured, the request is returned unchanged and carries no credentials.
    if (user.isEmpty()) return request

    // The password comes from the manager itself, not from the settings snapshot that supplied the
    // username.
    val password = this.settings.proxyPassword;
    val credentials = Credentials.basic(user, password)
    // header() replaces any existing value for that name rather than adding a second one.
    return request.newBuilder().header(proxyStrings[1], credentials).build()
  }

  private companion object {
    // Encoded string table, decoded in two parts when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val proxyStrings: Array<String> = run {
      // The first entry of each pass has an implicit length (8, then 17) and starts at the pass's
      // first character. Each later entry is preceded by a length character. The first pass uses
      // key 55 and the second uses key 84.
      val strings = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 8
      var pos = -1
      var key = 55
      var secondPart = false
      while (true) {
        pos++
        strings[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          // The character's code is the next entry's length, so a character with code 5 makes the
          // next substring five characters long.
          chunk = data[pos].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 17
        pos = -1
        key = 84
        secondPart = true
      }
      strings as Array<String>
    }

    /**
     * Only single-character entries get the extra XOR with 0xd; longer ones are left as they are.
     */
    private fun decodeChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles every seven positions and is combined with the pass key, so position 8
        // under key 55 is XORed with 55 xor 38.
        val mask = when (i % 7) {
          0 -> 82
          1 -> 38
          2 -> 34
          3 -> 47
          4 -> 28
          5 -> 40
          else -> 13
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
