/*
 * Redirects feed and package download links through an enterprise server when both an enterprise
 * machine config and an active enterprise account exist. Both updateIfNeeded overloads parse the
 * URL and apply the shared shouldNotBeUpdated check. When it passes, they build a new URL from the
 * configured server URL, a base entry from the decoded table, and the original host, path and
 * query. They also switch authentication to the enterprise default. Hosts ending with an excluded
 * entry keep their original link.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class LinkUpdater(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager
) : ILinkUpdater {

  companion object {
    /**
     * Built lazily on first access from string, first chunk length and key triples, appended in
     * chunk order.
     */
    private val encodedStrings: Array<String> by lazy {
      // Each part holds length-prefixed chunks: the first chunk length is given here,
      // every later length is the char that follows the previous chunk.
      val parts = arrayOf<Any>(
        "", 4, 105, "", 21, 16
      )
      val temp = mutableListOf<String>()
      var index = 0
      while (index < parts.size) {
        val part = parts[index] as String
        var chunkSize = parts[index + 1] as Int
        val key = parts[index + 2] as Int

        var startIndex = 0
        while (true) {
          temp.add(decodeString(key, part.substring(startIndex, startIndex + chunkSize)))
          startIndex += chunkSize
          if (startIndex >= part.length) break
          // The char after each chunk gives the next chunk's length as its code.
          chunkSize = part[startIndex].code
          startIndex++
        }

        index += 3
      }
      temp.toTypedArray()
    }

    private fun decodeString(keyIndex: Int, encoded: String): String {
      val keys = arrayOf(58, 17, 100, 47, 75, 119, 51)
      val decoded = encoded.toCharArray()

      // Single-char strings carry an extra mask
      if (decoded.size < 2) {
        // A one-char entry is masked first, then XOR-ed again by the loop.
        decoded[0] = (decoded[0].code xor 0x33).toChar()
      }

      for (i in decoded.indices) {
        // With keyIndex 105, position 0 uses 58 xor 105 = 83, and the key cycles every seven
        // positions.
        val key = keys[i % keys.size] xor keyIndex

        // i is always within bounds here, so position equals i.
        val position = if (i < decoded.size) i else i - decoded.size

        decoded[position] = (decoded[position].toInt() xor key).toChar()
      }

      return String(decoded).intern()
    }

  }

  /**
   * Matched by host suffix, so any host ending with an entry, including subdomains, is excluded.
   */
  private val excludedUrls by lazy {
    listOf(
      encodedStrings[8],
      encodedStrings[6],
      encodedStrings[3]
    )
  }

  override fun updateIfNeeded(location: FeedLocation): FeedLocation {
    // toHttpUrl throws IllegalArgumentException on a malformed URL, before any enterprise check.
    val url = location.url.toHttpUrl()
    val config = enterpriseConfigManager.config.value?.machineConfig

    if (shouldNotBeUpdated(config, accountManager.enterprise.activeAccount.value, url)) {
      return location
    }
    // The non-null assertion holds because shouldNotBeUpdated returns true whenever config is
    // null.
    return FeedLocation(url = getEnterpriseDownloadUrl(url, encodedStrings[4], config!!), authenticator = AuthenticatorDefaults.enterprise)
  }

  /**
   * Applies the same rule to a package URL, using a different base entry. copy keeps every other
   * field of the item and its package.
   */
  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
    val url = item.`package`.url.toHttpUrl()
    val config = enterpriseConfigManager.config.value?.machineConfig
    if (shouldNotBeUpdated(config, accountManager.enterprise.activeAccount.value, url)) {
      return item
    }
    return item.copy(
      `package` = item.`package`.copy(
        url = getEnterpriseDownloadUrl(url, encodedStrings[7], config!!),
        auth = AuthenticatorDefaults.enterprise
      )
    )
  }

  private fun shouldNotBeUpdated(config: TbeMachineConfig?, authState: ToolboxEnterpriseAccount?, originalUrl: HttpUrl): Boolean {

    // Without an enterprise account or an enterprise configuration the link stays as it is
    if (authState == null || config == null) return true

    //if excluded url, skip it
    if (excludedUrls.any { originalUrl.host.endsWith(it) }) return true

    return false
  }

  private fun queryParamsString(url: HttpUrl): String? {
    // Returns null without a query so the caller adds no suffix. A parameter whose values are all
    // null, as in "?flag", contributes only its name.
    return if (url.queryParameterNames.isEmpty()) null
    else url.queryParameterNames.associateWith { url.queryParameterValues(it) }.map { (key, values) -> if (values.filterNotNull().isEmpty()) key else key + "" + values.joinToString("") }.joinToString("", prefix = "")
  }

  private fun getEnterpriseDownloadUrl(url: HttpUrl, base: String, config: TbeMachineConfig): String {
    // Only host, path segments and query are taken from the original, so its scheme and port are
    // dropped from the result.
    val path = url.pathSegments.joinToString("")
    val host = url.host
    val tbeUrl = config.tbeServerUrl
    val suffix = queryParamsString(url) ?: ""
    return "$tbeUrl$base$host$path$suffix"
  }

}
