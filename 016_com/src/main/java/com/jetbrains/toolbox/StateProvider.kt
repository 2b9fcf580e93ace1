/*
 * Serves collection snapshots and rebuilds them on request. getSnapshot returns whatever the
 * holder last stored, without rebuilding. refresh gathers installed and pending apps, records and
 * plugins, filters them, runs the builder, and stores the result before publishing the triggering
 * event. Because of that order, subscribers that read getSnapshot when notified see the new
 * collection.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

class StateProvider(
  private val delegate: StateHolder,
  private val providerSource: AppManager,
  private val dataSource: ConfigSource,
  private val builder: SnapshotBuilder,
  private val filter: ItemFilter,
  private val sourceFactory: ProjectListController,
  private val providers: List<Extension>
) : SnapshotSource {
  /**
   * Events are published only after a refresh has stored its result; subscribers use the view
   * exposed below.
   */
  private val requests: EventBus<FeedEvent> = EventBus()

  val requests_: EntryIndex<FeedEvent>
    get() = requests.getSubscribable()

  override fun getSnapshot(): EntryCollection {
    return delegate.getState()
  }

  override fun refresh(event: FeedEvent): EntryCollection {
    W8.i.b(StringBuilder().append(messages[2]).append(event).toString())
    // The installed list is used twice: filtered as the builder's second app list, and unfiltered
    // as the pool for instance matching.
    val uniqBuilds = providerSource.getInstalled()
    val registry = filter.filterRecords(dataSource.records())
    val manifests = filter.filterPlugins(dataSource.plugins())
    val pendingIds = filter.filterDescriptors(providerSource.getPending())
    val installedIds = filter.filterDescriptors(uniqBuilds)
    // Pending descriptors go first, so they create states before installed ones. Projects and
    // extensions are passed through unfiltered.
    val result = builder.build(
      registry,
      manifests,
      pendingIds,
      installedIds,
      uniqBuilds,
      sourceFactory.getProjects(),
      providers
    )
    delegate.setState(result)
    requests.publish(event)
    return result
  }

  companion object {
    /**
     * Nine slots, filled once by the companion init from two packed segments decoded with
     * different keys.
     */
    private val messages: Array<String?>

    private fun String.toCharsForDecode(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x38).toChar()
      }
      return chars
    }

    // Reverses the per-position xor applied to the packed message table.
    private fun decodeChars(key: Int, chars: CharArray): String {
      var index = 0
      while (chars.size > index) {
        val code = chars[index].code
        val mask = when (index % 7) {
          0 -> 95
          1 -> 72
          2 -> 115
          3 -> 2
          4 -> 33
          5 -> 25
          else -> 56
        }
        chars[index] = (code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }

    /**
     * Each segment supplies its own starting chunk length and key. After the first segment, the
     * second is loaded and decoded into the following slots, and lastPart ends the loop.
     */
    init {
      val strings = arrayOfNulls<String>(9)
      var index = 0
      var data = ""
      var length = "".length
      var chunk = '\u0006'.code
      var pos = -1
      var key = 54
      var lastPart = false

      // Two packed tables, each decoded with its own key.
      while (true) {
        pos++
        strings[index++] = decodeChars(key, data.substring(pos, pos + chunk).toCharsForDecode())
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        length = "".length
        chunk = '\u000b'.code
        pos = -1
        key = 49
        lastPart = true
      }
      messages = strings
    }
  }
}
