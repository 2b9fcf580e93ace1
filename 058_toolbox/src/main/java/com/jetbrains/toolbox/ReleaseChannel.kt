/*
 * Collects every ProductEntry that shares one name into a channel, keeps track of its latest
 * entry, and turns the channel into a tree of objects and arrays. Entries arrive through the
 * constructor and addItem. latest stays the constructor's entry until refreshLatest runs, and
 * refreshLatest also re-sorts the items. findUpdate and findNextVersion scan the items in their
 * current order. equals and hashCode compare the trees built by toJson, so two channels are equal
 * when their serialized forms are equal.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate
import kotlin.b.sU

class ReleaseChannel(entry: ProductEntry) : EntryHolder() {

  private val channelId: String = entry.name
  private var latest: ProductEntry = entry
  private val items: MutableList<ProductEntry> = ArrayList()
  /**
   * This map is read by entry title in createUpdate; a title with no mapping passes null to
   * Installation.
   */
  private val itemsByName: MutableMap<String, Resolution> = LinkedHashMap()
  private var status = LicenseStatus.UNKNOWN
  /**
   * Starts at the epoch; toJson counts an expiry date as past only if it falls before this
   * instant's date in the default zone.
   */
  private var lastChecked: Instant = Instant.EPOCH
  /**
   * Keeps insertion order and holds each name once.
   */
  private val ignored: MutableSet<String> = LinkedHashSet()

  init {
    addItem(entry)
  }

  fun addItem(entry: ProductEntry): Boolean {
    // An entry with a different name is rejected with false and leaves items unchanged.
    if (channelId != entry.name) return false
    items.add(entry)
    return true
  }

  fun addIgnored(name: String) {
    ignored.add(name)
  }

  fun refreshLatest() {
    // latest is taken from the items using latestComparator before they are re-sorted; the !!
    // throws if that call returns null.
    latest = sU.b(items, ProductEntry.latestComparator)!!
    items.sortWith(ProductEntry.comparators)
  }

  fun findUpdate(location: ChannelLocation, node: fR): Installation? {
    // Returns null if the node does not parse to an entry; otherwise returns an update for the
    // first matching item in the current order.
    val wanted = EntryHolder.parseEntry(node) ?: return null
    for (entry in items) {
      if (entry.matches(wanted)) {
        return createUpdate(location, entry)
      }
    }
    return null
  }

  fun createUpdate(location: ChannelLocation, entry: ProductEntry): Installation =
    Installation(location, entry, itemsByName[entry.title])

  fun findNextVersion(version: String): ProductEntry? {
    var best: ProductEntry? = null
    for (entry in items) {
      // The chosen entry is replaced only when it is null, invalid, or has a higher majorVersion.
      // For example, with version "2.0" and items titled "3.0" (major 3) and then "2.5" (major 2),
      // "3.0" is chosen first and "2.5" replaces it because 3 > 2 and 2.0 < 2.5.
      if (best == null || !best.isValid || best.majorVersion > entry.majorVersion) {
        if (Version(version) < Version(entry.title)) {
          best = entry
        }
      }
    }
    return best
  }

  fun matchesChannel(node: fR): Boolean {
    // A node whose flag reads true, with true as the fallback, never matches. Otherwise the node's
    // string field must equal the channel id.
    if (getBooleanOr(node.a(STRINGS[15]), true)) return false
    return node.a(STRINGS[4]).getStringOr() == channelId
  }

  fun toJson(registry: TaskRegistry? = null): fR {
    var oldest: ProductEntry? = null
    val list = ArrayList<fN>()
    for (entry in items) {
      list.add(
        createObject(
          STRINGS[13] to createObject(
            STRINGS[17] to entry.name,
            STRINGS[18] to entry.nameLabel,
            STRINGS[21] to entry.version,
            STRINGS[10] to entry.title,
            STRINGS[2] to createObject()
          )
        )
      )
      // Tracks the entry with the smallest majorVersion; on a tie, the first one in order wins.
      if (oldest == null || oldest.majorVersion > entry.majorVersion) {
        oldest = entry
      }
    }
    val latestEntry = latest
    val result = EntryHolder.entryToJson(latestEntry)
    result.a(STRINGS[11], STRINGS[8] + latestEntry.name)
    result.a(STRINGS[22], false)
    val statusNode = buildObject()
    statusNode.a(STRINGS[0], AuthManager.decoder.toValue(status))
    val expired = createArray()
    // Collects the titles of enabled entries whose expiry date is strictly before lastChecked's
    // date. Disabled or undated entries are skipped, and the array is attached only when it is not
    // empty.
    for (entry in items) {
      val date: LocalDate? = if (entry.isEnabled) entry.expiryDate else null
      if (date != null && date < LocalDate.from(lastChecked.atZone(DefaultZoneHolder.getZone()))) {
        expired.g(entry.title)
      }
    }
    if (!isEmptyNode(expired)) {
      statusNode.c(STRINGS[26], expired)
    }
    result.c(STRINGS[3], statusNode)
    result.a(STRINGS[23], latestEntry.nameLabel)
    // With no registry, as in equals and hashCode, no registry fields are written.
    if (registry != null) {
      EntryHolder.writeRegistryEntry(registry.findEntryByRef(latestEntry), result)
    }
    result.a(STRINGS[1], latestEntry.name)
    result.c(STRINGS[16], createArray(list))
    // The ignored names are written in insertion order, and only when at least one exists.
    if (ignored.isNotEmpty()) {
      result.c(STRINGS[5], createArray(sU.h(ignored).map { it.toElement() }))
    }
    if (oldest != null) {
      result.c(STRINGS[12], EntryHolder.entryToJson(oldest))
    }
    return result
  }

  fun getLatest() = latest

  fun getChannelId() = channelId

  fun getItems() = items

  override fun equals(other: Any?): Boolean {
    // Builds both full trees on every call; because no registry is passed, registry data never
    // affects equality.
    if (other !is ReleaseChannel) return false
    return toJson() == other.toJson()
  }

  override fun hashCode(): Int {
    return toJson().hashCode()
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * Orders channels by their latest entry's majorVersion, ascending, so refreshLatest should run
     * first.
     */
    @JvmStatic
    val VERSION_COMPARATOR: Comparator<ReleaseChannel> = Comparator { first, second ->
      first.getLatest().majorVersion.compareTo(second.getLatest().majorVersion)
    }

    // Decodes the obfuscated string table chunk by chunk; each further chunk starts with its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var length = data.length
      // The first chunk is 6 long with key 99; the second block starts at 4 with key 27, filling
      // all 27 slots.
      var chunk = 6
      var key = 99
      var index = -1
      var secondPart = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].toInt()
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 4
        key = 27
        index = -1
        secondPart = true
      }
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x5b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters; at position 0 the key 99 and mask 70 give 37.
        val mask = when (index % 7) {
          0 -> 70
          1 -> 42
          2 -> 117
          3 -> 60
          4 -> 44
          5 -> 21
          else -> 91
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
