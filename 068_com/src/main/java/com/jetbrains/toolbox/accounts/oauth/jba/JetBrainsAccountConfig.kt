/*
 * Resolves the JetBrains Account endpoints and client identity, and reads the OAuth authorization
 * and token URLs from a downloaded XML configuration. fetchOAuthUrls takes the configuration URL
 * from jbaConfigUrl and downloads it under a hidden progress. It passes the bytes to
 * getOAuthUrlFromConfig and throws IllegalStateException for any other download result. On
 * snapshot builds the three getters return an internal-settings override when it is set and
 * non-empty, and otherwise a built-in table entry; release builds always return the built-in
 * entries. All fixed text comes from the companion's string table, which is built once when the
 * class loads.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.errorResult

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger

/**
 * Handles fetching OAuth URLs from JetBrains Account configuration
 */
class JetBrainsAccountConfig(
  private val progressManager: ProgressManager,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager
) {
  val fallbackUrls = JBAAuthUrls(strings[3])

  /**
   * Fetches OAuth URLs from the JetBrains Account configuration
   * @return OAuth URLs object with authorization and token endpoints
   * @throws IllegalStateException if the configuration cannot be downloaded
   */
  suspend fun fetchOAuthUrls(): JBAAuthUrls {
    // The getter re-reads the settings on each access, so the URL is read once here to keep the
    // log line, the request and the error message in step.
    val configUrl = jbaConfigUrl
    Logger.debug(strings[1] + configUrl)

    // A new session is created on every call, so no download state is shared between fetches.
    val session = downloadManager.createSession()
    return progressManager.createProgress(
      strings[8],
      ActionProgress.ProgressType.HIDDEN,
      true
    ).use {
      // The progress handle is passed to the download, and use closes it whether parsing succeeds
      // or throws.
      val (result, data) = session.getAsync(configUrl, 10240, it)
      // Only a Downloaded result is parsed; any other result is put into the exception message as
      // it is.
      if (result is DownloadResult.Downloaded) {
        getOAuthUrlFromConfig(data)
      } else {
        throw IllegalStateException(strings[5] + configUrl + strings[0] + result)
      }
    }
  }

  private val jbaConfigUrl: String
    get() = if (Build.isSNAPSHOT) {
      // A null jetbrains_account section, a null config_url and an empty string all fall back to
      // the built-in URL.
      when (val jbaUrl = settingsManager.settings.value.internal.jetbrains_account?.config_url) {
        null, "" -> strings[11]
        else -> {
          // The override is logged at warn level so that a non-default configuration source shows
          // in the logs.
          Logger.warn(strings[2] + jbaUrl)
          jbaUrl
        }
      }
    } else {
      strings[4]
    }

  val oAuthClientId: String
    get() = if (Build.isSNAPSHOT) {
      when (val id = settingsManager.settings.value.internal.jetbrains_account?.oauth2_client_id) {
        null, "" -> strings[12]
        else -> id
      }
    } else {
      strings[12]
    }

  val jbaBaseUrl: String
    get() = if (Build.isSNAPSHOT) {
      when (val jbaUrl = settingsManager.settings.value.internal.jetbrains_account?.base_url) {
        null, "" -> strings[10]
        else -> jbaUrl
      }
    } else {
      strings[10]
    }

  /**
   * Returns only when both tags yield text. A parse error or a missing tag goes to the catch
   * branch, and null text goes to the final errorResult; the function has no other exit, so that
   * call ends it without a normal return.
   */
  fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
    // The configuration comes from the network, so external entities and DTDs are not resolved
    val parser: DocumentBuilder = DocumentBuilderFactory.newInstance().apply {
      setFeature("http://xml.org/sax/features/external-general-entities", false)
      setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      isXIncludeAware = false
      isExpandEntityReferences = false
    }.newDocumentBuilder()

    try {
      ByteArrayInputStream(data).use {
        val configuration = parser.parse(it)

        // When the tag is absent, item(0) is null and reading textContent throws, which the catch
        // below turns into an error that carries the exception message.
        val authUrl = configuration.getElementsByTagName(strings[13])
          .item(0).textContent
        val tokenUrl = configuration.getElementsByTagName(strings[18])
          .item(0).textContent

        if (authUrl != null && tokenUrl != null) {
          return JBAAuthUrls(authUrl, tokenUrl)
        }
      }
    } catch (e: Throwable) {
      errorResult(strings[7] + e.message, e)
    }
    // Reached only when the parse succeeded but either text was null.
    errorResult(strings[9])
  }

  companion object {
    // String table, decoded once when the class loads
    private val strings: Array<String> = decodeStrings()

    /**
     * The 19 slots are filled by two segments, each with its own key and first length; the second
     * starts at the slot index the first returns.
     */
    private fun decodeStrings(): Array<String> {
      val table = Array(19) { "" }
      val next = decodeSegment("", 2, 53, table, 0)
      decodeSegment("", 15, 87, table, next)
      return table
    }

    // Each entry is preceded by its length as a char, except the first one
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        table[count++] = decode(key, prepare(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return count
        }
        // After the first entry, each entry's length is read from the char code just before it.
        length = data[index].code
        index++
      }
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Single-char entries get an extra XOR with 0x7c before the positional decoding.
        chars[0] = (chars[0].code xor 0x7c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position; with key 53, position 0 is XORed with
        // 53 xor 46 = 27.
        val mask = when (index % 7) {
          0 -> 46
          1 -> 40
          2 -> 48
          3 -> 105
          4 -> 49
          5 -> 110
          else -> 124
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
