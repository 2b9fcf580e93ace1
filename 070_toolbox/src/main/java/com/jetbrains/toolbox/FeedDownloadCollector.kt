/*
 * Loads one feed through the loader and emits it, along with any feeds it pulls in, into a flow
 * collector. The five constructor values are passed unchanged to every loader call. When the
 * loader returns ProcessIncludesMode.YES, each distribution entry is resolved concurrently and
 * emitted, and then the feeds behind an include URL found in the bundle's messages are emitted.
 * The loaded bundle itself is always emitted last. A null load result ends collection with nothing
 * emitted.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge

public class FeedDownloadCollector(
  private val loader: FeedLoader,
  private val feedUrl: String,
  private val feedName: String,
  private val settings: ProgressController,
  private val options: HttpDownloader,
  private val callback: ToggleState,
) {

  /**
   * Loads the feed and emits it as a [NamedBundle]. When [ProcessIncludesMode.YES] is returned,
   * the feeds resolved from its entries and from its includes URL are emitted first.
   */
  public suspend fun collect(flowCollector: FlowCollector<NamedBundle>) {
    // A null result from loadFeed returns at once, so not even the feed's own bundle reaches the
    // collector.
    val (bundle, flag) = loader.loadFeed(feedUrl, feedName, settings, options, callback) ?: return

    if (flag == ProcessIncludesMode.YES) {
      // flatMapMerge runs the per-entry resolutions concurrently, so their emissions can arrive in
      // any order relative to distributionEntries.
      bundle.bundle.distributionEntries.asFlow().flatMapMerge {
          descriptor -> loader.resolveFeed(descriptor, settings, options, callback)
      }.collect(flowCollector)

      // The key comes from the companion table. If the messages have no value under it, the
      // include step is skipped.
      val includesUrl = bundle.bundle.messages[decodedStrings[1]]
      if (includesUrl != null) {
        loader.emitFeeds(flowCollector, includesUrl, options, settings, callback)
      }
    }

    // Emitting the parent after the nested feeds means consumers receive every included feed
    // before the feed that listed them.
    flowCollector.emit(bundle)
  }

  private companion object {
    private val decodedStrings: Array<String> = decodeTable()

    private fun decodeTable(): Array<String> {
      val ss = arrayOfNulls<String>(3)
      var i = 0
      val s = ""
      val length = s.length
      var c = '\n'
      var i1 = -1
      while (true) {
        i1++
        ss[i++] = buildString(105, xorChars(s.substring(i1, i1 + c.code)))
        i1 += c.code
        if (i1 >= length) {
          break
        }
        c = s[i1]
      }
      return ss.requireNoNulls()
    }

    private fun xorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x42).toChar()
      }
      return cs
    }

    /**
     * Each char is XORed with i xor a key that cycles every 7 positions, and the resulting string
     * is interned.
     */
    private fun buildString(i: Int, cs: CharArray): String {
      var index = 0
      while (index < cs.size) {
        var i7 = when (index % 7) {
          0 -> 96; 1 -> 120; 2 -> 87; 3 -> 21; 4 -> 26; 5 -> 107
          else -> 66
        }
        cs[index] = (cs[index].code xor (i xor i7)).toChar()
        index++
      }
      return java.lang.String(cs).intern()
    }
  }
}
