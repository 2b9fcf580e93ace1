/*
 * Holds the current tool and plugin lists and signals subscribers of refreshFlow through
 * refreshSignal when they are replaced. loadItems fills tools once from bundled resource files.
 * refreshItems pulls remote and local items through FeedRepository, using the channel-based
 * sources from feedSources. Both paths write the lists only through the private setters. Readers
 * get a new list from each getter call, because the getters return toList() of the backing field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger

class ItemListManager(
  private val context: CertificateChainVerifier,
  private val settings: CapabilityChecker,
  private val channel: String,
  jba: AccountManager,
  progressManager: TaskManager,
  private val settingsManager: SettingsManager,
) : ItemListSource {
  private val loader = FeedRepository(context, settings, jba, settingsManager, progressManager)
  private val refreshSignal = HandlerRegistry<Unit>()

  override var tools: List<FeedItem> = emptyList()
    get() = field.toList()
    private set
  override var plugins: List<Artifact2> = emptyList()
    get() = field.toList()
    private set

  override val refreshFlow: Subscribable<Unit>
    get() = refreshSignal.asSubscribable()

  suspend fun loadItems() {
    Logger.a(strings[17])
    // The middle file is included only when AppEnvironment.lazyArm is true; otherwise takeIf
    // yields null, which listOfNotNull drops.
    val descriptorFiles = listOfNotNull(
      strings[18],
      strings[15].takeIf { AppEnvironment.lazyArm },
      strings[9]
    )
    // Any failure, including the !! on a missing resource, is logged and ends the call early. In
    // that case tools stays as before and no signal is sent.
    runCatching {
      val bundledJson = descriptorFiles.flatMap { bundledPath ->
        javaClass.getResourceAsStream(bundledPath)!!.readAllBytes().let { jsonBytes ->
          RequestClient(context, settings).sendRequest(bundledPath, jsonBytes).items()
        }
      }
      tools = bundledJson.toList()
    }.onFailure {
      Logger.error(it, strings[16])
      return
    }
    dispatchUnit(refreshSignal)
  }

  override suspend fun refreshItems(visibleProgress: Boolean): Boolean {
    Logger.a(strings[14])

    loader.loadFeeds(feedSources(), visibleProgress).run {
      // An empty result is reported but not rejected: the comparisons below still run, so empty
      // feeds can clear both lists.
      if (remoteItems.isEmpty() && localItems.isEmpty()) {
        Logger.b(strings[10])
        ErrorReporter.report(strings[2])
      }

      Logger.b("${strings[20]}${remoteItems.size}${strings[19]}${localItems.size}${strings[13]}")

      var changed = false
      // Lists compare by content, so a reload with equal content keeps the old lists and sends no
      // signal.
      if (remoteItems != tools) {
        tools = remoteItems
        changed = true
      }
      if (localItems != plugins) {
        plugins = localItems
        changed = true
      }

      if (changed) {
        dispatchUnit(refreshSignal)
      }

      return changed
    }
  }

  /**
   * The first source embeds channel and the third is added only under AppEnvironment.lazyArm,
   * giving three or four sources in a fixed order.
   */
  private fun feedSources(): List<NamedValue> {
    val sources = buildList {
      add(NamedValue("${strings[22]}${channel}${strings[0]}"))

      add(NamedValue(strings[21]))

      if (AppEnvironment.lazyArm) {
        add(NamedValue(strings[5]))
      }

      add(NamedValue(strings[8]))
    }
    return sources
  }

  private companion object {
    // Encoded string table, decoded once when the class is loaded.
    private val strings: Array<String> = buildTable()

    /**
     * Two segments, with keys 1 and 61, fill one table, and entries are indexed in the order they
     * are decoded.
     */
    private fun buildTable(): Array<String> {
      val table = ArrayList<String>(24)
      decodeSegment(table, "", 24, 1)
      decodeSegment(table, "", 80, 61)
      return table.toTypedArray()
    }

    // Each entry is followed by a char holding the length of the next one.
    private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
      var length = firstLength
      // Starts at -1 so that the first increment lands on 0 for the first entry, which has no
      // length char before it; each later increment skips a length char.
      var index = -1
      while (true) {
        index++
        out += decode(key, unmask(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          break
        }
        length = data[index].code
      }
    }

    private fun unmask(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x3f).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        // The mask repeats every 7 chars and is combined with key. For example, with key 1 at
        // index 8, 8 % 7 = 1, so the char is xored with 1 xor 49 = 48.
        val mask = when (index % 7) {
          0 -> 109
          1 -> 49
          2 -> 9
          3 -> 94
          4 -> 1
          5 -> 51
          else -> 63
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
