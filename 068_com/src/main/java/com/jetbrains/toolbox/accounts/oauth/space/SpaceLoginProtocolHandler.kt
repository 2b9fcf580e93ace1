/*
 * Recognises URIs whose host and path prefix match entries of a string table built when the class
 * loads. It then reads one query parameter as a Space URL and asks the ServiceManager to connect
 * with a SpaceServiceConfig for it. A URI without that parameter only logs a warning and connects
 * nothing.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import org.tinylog.kotlin.Logger
import java.net.URI

class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {
  override fun canHandle(uri: URI): Boolean {
    return uri.host ==
      STRINGS[6] && uri.path.startsWith(STRINGS[4])
  }

  override suspend fun handle(uri: URI) {
    val params = parseQuery(uri)
    val spaceUrl = params[STRINGS[7]]
    if (spaceUrl == null) {
      Logger.warn(STRINGS[3] + uri)
      return
    }
    serviceManager.connect(STRINGS[0], SpaceServiceConfig(spaceUrl))
  }

  companion object {
    // Encrypted string table, decoded when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 5
      var pos = -1
      var key = 4
      var secondPart = false
      // Two strings are read in turn: the first with key 4 and a first chunk of 5, the second with
      // key 9 and a first chunk of 7. secondPart ends the loop once the second runs out.
      while (true) {
        pos++
        table[count++] = decrypt(key, charsOf(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // each following chunk is preceded by its length
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        length = data.length
        chunkLength = 7
        pos = -1
        key = 9
      }
      table as Array<String>
    }

    private fun charsOf(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with 0x7f before decrypt.
        chars[0] = (chars[0].code xor 0x7f).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 127
          1 -> 60
          2 -> 9
          3 -> 100
          4 -> 68
          5 -> 40
          else -> 127
        }
        // Each char is XORed with key xor a mask that repeats every 7 positions; with key 4 at
        // index 1 that is 4 xor 60 = 56.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
