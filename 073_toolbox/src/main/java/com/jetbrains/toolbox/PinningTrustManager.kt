/*
 * Wraps a platform trust manager for server checks. When the delegate rejects a chain, each
 * certificate the pinned store does not yet trust is passed to the store's verify-and-pin routine,
 * and then the original rejection is thrown again. Client checks are refused outright, and no
 * accepted issuers are reported. The error message comes from a string table decoded once in the
 * companion object.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class PinningTrustManager(val delegate: X509TrustManager, private val pinnedStore: CertificateTrustStore) : X509TrustManager {
  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    // Client certificate checks are not supported by this manager.
    throw UnsupportedOperationException(messages[2])
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    try {
      // If the delegate accepts the chain, the pinned store is not consulted at all.
      delegate.checkServerTrusted(chain, authType)
    } catch (ex: CertificateException) {
      if (chain != null) {
        for (cert in chain) {
          if (!pinnedStore.isTrusted(cert)) {
            // runBlocking blocks the handshake thread until pinning of this certificate finishes,
            // and certificates are handled one at a time in chain order.
            runBlocking {
              pinnedStore.verifyAndPin(cert)
            }
          }
        }
      }
      // The rejection is rethrown even after pinning, so this handshake still fails.
      throw ex
    }
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> {
    return arrayOf()
  }

  companion object {
    private val messages: Array<String> = ArrayList<String>().apply {
      decodeInto(this, "", 12, 76)
    }.toTypedArray()

    // Splits a length-prefixed blob into pieces and decodes each piece with the given key.
    private fun decodeInto(target: MutableList<String>, encoded: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = 0
      while (true) {
        target.add(decode(key, encoded.substring(index, index + length)))
        index += length
        if (index >= encoded.length) break
        length = encoded[index].code
        index++
      }
    }

    private fun decode(key: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 82
          1 -> 21
          2 -> 48
          3 -> 62
          4 -> 45
          5 -> 110
          else -> 18
        }
        // With key 76 the effective mask at position 0 is 76 xor 82 = 30.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
