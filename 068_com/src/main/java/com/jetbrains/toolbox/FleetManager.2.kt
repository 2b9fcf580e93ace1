/*
 * Finds, installs and prunes builds selected by an application type code read from lookup tables
 * of strings. Lookups scan the local items, the items still installing and the remote feed,
 * matching the type code and the build string. install hands off to applicationManager and then
 * flags the new item's channel settings as installed via link. removeOldBuilds reads that flag
 * back and uninstalls every link-installed build beyond the first buildsNumberToSave in version
 * order. The string tables are built once, by XOR-decoding chunks of data with a key and a
 * seven-entry mask.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope

class FleetManager(private val applicationManager: ApplicationManager,
                   private val locals: LocalApplications,
                   private val remote: RemoteApplications,
                   private val channelSettingsManager: ChannelSettingsManager,
                   private val buildsNumberToSave: Int = 5) {

  /**
   * Searches only items still installing, while findRequiredBuild searches installed local items.
   * Returns null when nothing matches.
   */
  fun getInstalling(version: String): LocalFeedItem? {
    return locals.getLocalInstallingItems().firstOrNull {
      it.applicationType == strings[6] && it.build == version
    }
  }

  fun getRemote(version: String): RemoteFeedItem? {
    return remote.remoteFeed.value.items.firstOrNull {
      it.applicationType == strings[7] && it.build == version
    }
  }

  suspend fun install(version: String) {
    // Channel settings are flagged only when the result of installApplication holds an item.
    applicationManager.installApplication(strings[7], version).getOrNull()?.let { localFeedItem ->
      markAsInstalledViaLink(localFeedItem)
    }
  }

  fun isAnyBuildExists(): Boolean {
    return isAnyLocalBuildExists() || isAnyRemoteBuildExists()
  }

  fun isAnyLocalBuildExists(): Boolean {
    fun predicate(item: LocalFeedItem): Boolean = item.applicationType == PredicateStrings.strings[0]

    // An in-progress item also counts, so a build that is still installing makes this true.
    return locals.localItems.value.any(::predicate) || locals.getLocalInstallingItems().any(::predicate)
  }

  fun isAnyRemoteBuildExists(): Boolean {
    return remote.remoteFeed.value.items.any { it.applicationType == strings[7] }
  }

  /**
   * ignoredVersion is filtered out before the count, so it is neither kept nor removed. Example:
   * with 7 link-installed builds, none ignored and the default of 5, the last 2 in
   * compareByVersion order are uninstalled.
   */
  suspend fun removeOldBuilds(ignoredVersion: String? = null) {
    // supervisorScope returns after all uninstall jobs finish, and one failing job does not cancel
    // the others.
    supervisorScope {
      getInstalledByLink()
        .filter { it.build != ignoredVersion }
        .sortedWith(LocalFeedItem.compareByVersion)
        .toTypedArray()
        .drop(buildsNumberToSave)
        .forEach {
          launch {
            applicationManager.uninstallApplication(UninstallStrings.strings[0], it.channelId)
          }
        }
    }
  }

  fun findRequiredBuild(version: String): LocalFeedItem? {
    return locals.localItems.value.firstOrNull {
      it.applicationType == strings[7] && it.build == version
    }
  }

  private fun getInstalledByLink(): List<LocalFeedItem> {
    return locals.localItems.value
      .filter { it.applicationType == strings[7] }
      .filter {
        // runBlocking lets the suspend settings load run inside the plain filter lambda. An item
        // without settings counts as not installed via link.
        runBlocking { channelSettingsManager.loadChannelSettings(it) }?.installedViaLink == true
      }
  }

  private suspend fun markAsInstalledViaLink(item: LocalFeedItem) {
    with(channelSettingsManager) {
      // When no settings are loaded, nothing is marked or saved.
      loadChannelSettings(item)?.apply {
        installedViaLink = true
        saveChannelSettings(item, this)
      }
    }
  }

  private companion object {
    /**
     * decodeChunk picks the mask from this array at the character position modulo 7.
     */
    private val MASKS = intArrayOf(11, 39, 37, 22, 114, 66, 109)

    // Encoded string table in two segments, decoded with different keys
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(10).let { table ->
      val next = decodeStrings(table, 0, "", '/'.code, 83, 0x6d, MASKS)
      // The second segment starts filling at the index that the first call returned.
      decodeStrings(table, next, "", 7, 48, 0x6d, MASKS)
      table as Array<String>
    }
  }

  private object PredicateStrings {
    val strings: Array<String> = decodeStringTable(2, "", 5, 42, 0x47, intArrayOf(6, 118, 111, 27, 69, 53, 71))
  }

  private object UninstallStrings {
    val strings: Array<String> = decodeStringTable(2, "", 5, 31, 0x48, intArrayOf(88, 49, 81, 126, 100, 30, 72))
  }
}

@Suppress("UNCHECKED_CAST")
private fun decodeStringTable(size: Int, data: String, firstLength: Int, key: Int, shortMask: Int,
                              masks: IntArray): Array<String> {
  val table = arrayOfNulls<String>(size)
  decodeStrings(table, 0, data, firstLength, key, shortMask, masks)
  return table as Array<String>
}

/**
 * Decodes chunks of [data] into [table] starting at [start]; each chunk after the first
 * is preceded by a char holding its length. Returns the next free index.
 */
private fun decodeStrings(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int,
                          shortMask: Int, masks: IntArray): Int {
  var index = start
  var chunkLength = firstLength
  var pos = -1
  // pos starts at -1, so the first increment lands on 0. Each later increment steps past the
  // length character. Example: with firstLength 3, a 7-character data string and the character at
  // index 3 holding code 3, the chunks are 0..2 and 4..6, then the call returns.
  while (true) {
    pos++
    table[index++] = decodeChunk(data.substring(pos, pos + chunkLength), key, shortMask, masks)
    pos += chunkLength
    if (pos >= data.length) {
      return index
    }
    chunkLength = data[pos].code
  }
}

private fun decodeChunk(chunk: String, key: Int, shortMask: Int, masks: IntArray): String {
  val chars = chunk.toCharArray()
  // A single-character chunk gets an extra XOR with shortMask before the general pass.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor shortMask).toChar()
  }
  for (i in chars.indices) {
    // Position 8, for example, uses key xor masks[1].
    chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
  }
  // intern returns the canonical instance for equal strings.
  return String(chars).intern()
}
