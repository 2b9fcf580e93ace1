/*
 * Wraps another X509TrustManager for server checks, so the delegate decides trust. When the
 * delegate throws a CertificateException, each certificate in the presented chain is recorded in
 * certChecker, and then the same exception is rethrown, so a rejected chain still fails. Recording
 * is skipped when InstalledTool.isRelease is true. Client checks are refused with an exception,
 * and no issuers are advertised. The companion builds its message table once, when the class is
 * first used.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class FallbackTrustManager(  val delegate: X509TrustManager,  private val certChecker: ItemSource3) : X509TrustManager {
  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    throw UnsupportedOperationException(strings[2])
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    // isRelease is read once per call, before the delegate runs.
    val release=InstalledTool.isRelease
    try {
      delegate.checkServerTrusted(chain, authType)
    }
    catch (e: CertificateException) {
      // Collect the certificates the delegate rejected, then still fail
      chain?.forEach {
        if(release)
          return@forEach
        // Checking contains first means a certificate that certChecker already holds is not added
        // again.
        if (!certChecker.contains(it)) {
          certChecker.add(it)
        }
      }
      // Rethrowing keeps the delegate's verdict, so recording never turns a rejected chain into an
      // accepted one.
      throw e
    }
  }
  override fun getAcceptedIssuers(): Array<out X509Certificate> {
    return emptyArray()
  }

  companion object {
    private val strings: Array<String>

    // Decodes the string table
    init {
      val stringArray = arrayOfNulls<String>(3)
      var stringIndex = 0
      val string = ""
      val length = string.length
      var chunkLength = '\u000c'.code
      var i = -1
      while (true) {
        i++
        stringArray[stringIndex++] = decode(31, prepare(string.substring(i, i + chunkLength)))
        i += chunkLength
        if (i >= length) break
        chunkLength = string[i].code
      }
      @Suppress("UNCHECKED_CAST")
      strings = stringArray as Array<String>
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a mask that repeats every seven positions, and
     * the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 21
          1 -> 106
          2 -> 96
          3 -> 122
          4 -> 95
          5 -> 30
          else -> 54
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
