/*
 * Gathers item groups from every configured path while a tracked task is registered, then merges
 * them into one bundle of feed and patch items. collect registers the task, builds one fetch block
 * per path, stores the resulting groups in itemsByName and flattens them. A single OperationResult
 * is shared by all blocks. On both success and failure it decides whether the task title is
 * replaced before the task is unregistered.
 */
package com.jetbrains.toolbox

import b.a.C9
import b.a.b.Eb
import b.a.b.Ed

class ItemCollector(val source: PatchSource,
                    private val paths: List<String>,
                    private val config: SettingsManager,
                    private val resolver: TaskTracker) {

  /**
   * Replaced only after a collect call has gathered all groups without throwing, and empty before
   * that.
   */
  private var itemsByName: Map<String, ItemGroup> = emptyMap()

  suspend fun collect(background: Boolean): FeedPatchBundle {
    val httpFetcher = HttpFetcher(config)
    // Background runs get INDETERMINATE priority and foreground runs get INFERIOR.
    val device = resolver.startTask(STRINGS[4],
      priority = if (background) Priority.INDETERMINATE else Priority.INFERIOR)

    val result = OperationResult()
    val bundle: FeedPatchBundle
    try {
      // LinkedHashMap keeps insertion order, so the bundle lists items in the order their groups
      // were added.
      val collected = LinkedHashMap<String, ItemGroup>()
      Ed.a(createEntries(device, httpFetcher, result), C9.b())
        .a(ItemGroupCollector(collected))
      itemsByName = collected

      bundle = FeedPatchBundle(itemsByName.values.flatMap { it.result.feedItems },
        itemsByName.values.flatMap { it.result.patchItems })
    }
    catch (e: Throwable) {
      if (!result.successful) device.setTitle(STRINGS[7])
      device.unregister()
      throw e
    }
    // the title is only replaced when the result was not marked successful
    if (!result.successful) device.setTitle(STRINGS[3])
    device.unregister()
    return bundle
  }

  private fun createEntries(controller: DownloadController,
                            fetcher: HttpFetcher,
                            result: OperationResult): Eb<ItemGroup> {


    // Each entry of paths maps to its own fetchEntries call, and all calls share one controller,
    // one fetcher and one result.
    return Ed.a(Ed.a(paths)) { url: String -> fetchEntries(url, controller, fetcher, result) }
  }

  private suspend fun fetchEntries(url: String,
                                   controller: DownloadController,
                                   fetcher: HttpFetcher,
                                   result: OperationResult): Eb<ItemGroup> {

    // The block receives this collector along with the shared result object that collect reads
    // afterwards.
    return Ed.a<ItemGroup>(FetchItemsBlock(this, url, fetcher, controller, result))
  }

  companion object {
    // Message table, stored as packed segments: the first entry's length is given
    // separately, every later entry is preceded by a char holding its length.
    private val STRINGS: Array<String> = run {
      val table = ArrayList<String>(8)
      unpack("", 5, 97, table)
      unpack("", 47, 110, table)
      table.toTypedArray()
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, table: MutableList<String>) {
      var length = firstLength
      var offset = 0
      while (true) {
        table.add(decode(key, packed.substring(offset, offset + length)))
        offset += length
        if (offset >= packed.length) return
        length = packed[offset].code
        offset++
      }
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1f).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 87
          2 -> 72
          3 -> 96
          4 -> 92
          5 -> 107
          else -> 31
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
