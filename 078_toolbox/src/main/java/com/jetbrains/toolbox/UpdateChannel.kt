/*
 * Collects items that share one title, tracks one of them as latest, and serializes the whole
 * channel through toJson. Items enter through addItem, and refreshLatest re-picks the latest by
 * build order and re-sorts the list. equals and hashCode both use the toJson output, and the
 * companion comparator orders channels by their latest items.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

/**
 * The update channel for a tool. All items put on the channel share the same id,
 * and one of them is tracked as the latest.
 */
class UpdateChannel internal constructor(latest: Item): EntryBase() {
  /**
   * The first item's title becomes the channel id; addItem checks every later item against it.
   */
  private val id: String = latest.title
  private var latest: Item = latest
  private val items = mutableListOf<Item>()
  private val entriesById = mutableMapOf<String, ReleaseDetails>()

  private var status = LicenseStatus.UNKNOWN
  private var lastChecked = Instant.EPOCH
  private val labels = mutableSetOf<String>()

  init {
    addItem(latest)
  }

  /**
   * Returns false and drops the item when its title differs from the id; an item that is already
   * present is appended again.
   */
  fun addItem(item: Item): Boolean {
    if (id != item.title) return false
    items += item
    return true
  }

  fun addLabel(label: String) {
    labels += label
  }

  fun refreshLatest() {
    // Latest is picked before sorting, so the choice depends only on buildOrder and not on the
    // sortOrder applied next.
    latest = items.maxWith(Item.buildOrder())!!
    items.sortWith(Item.sortOrder())
  }

  fun resolveOffer(ct: ChannelInstallation, stateTree: fR): ComponentOwner? {
    // Returns null when the stored tree cannot be converted. Otherwise the first item in list
    // order that isSameAs the stored one wins.
    val stored = converter.fromStore(stateTree) ?: return null
    for (update in items) {
      if (!update.isSameAs(stored)) continue
      return createOffer(ct, update)
    }
    return null
  }

  fun createOffer(ci: ChannelInstallation, item: Item): ComponentOwner =
    ComponentOwner(ci, item, entriesById[item.displayName])

  fun findLatestBelow(version: String): Item? {
    var latestBelow: Item? = null
    for (item in items) {
      // Accepts only items whose displayName parses to a higher version than the argument, and
      // prefers the smallest statCount; an invalid pick is replaced by any later qualifying item.
      // For "1.0" with 1.1 (count 5), 1.2 (count 3) and 0.9: 1.1 is taken first, 1.2 replaces it,
      // and 0.9 is skipped.
      if ((latestBelow == null || !latestBelow.isValid || latestBelow.statCount > item.statCount) &&
          VersionNumber(version) < VersionNumber((item.displayName))) {
        latestBelow = item
      }
    }
    return latestBelow
  }

  fun matchesRequest(node: fR): Boolean {
    // A node with this flag set never matches
    if (node.a(strings[3]).bool(true)) return false
    return node.a(strings[5]).string() == getId()
  }

  fun toJson(nw: TaskRegistry? = null): fR {
    var oldest: Item? = null
    val entries = mutableListOf<fR>()
    for (item in items) {
      entries += objectOf(
        strings[14] to objectOf(
          strings[4] to item.title,
          strings[9] to item.fullName,
          strings[1] to item.subtitle,
          strings[6] to item.displayName,
          strings[17] to objectOf()
        )
      )
      // The strict comparison keeps the first item on ties, so oldest is the earliest-listed item
      // with the lowest statCount.
      if (oldest == null || oldest.statCount > item.statCount) oldest = item
    }
    val current = getLatest()
    val obj = converter.toStore(current)
    obj.a(strings[24], strings[23] + current.title)
    obj.a(strings[19], false)
    
    val licInfo = mutableObject()
    licInfo.a(strings[7], LicenseStatusCodec.encode(status))
    val notifyEntries = mutableArray()
    for (item in items) {
      val time = if (!item.isEnabled) null else item.date
      // Disabled or undated items are skipped. Only items dated strictly before the day of
      // lastChecked in zoneId are listed.
      if (time == null || time >= LocalDate.from(lastChecked.atZone(zoneId))) continue
      notifyEntries.g(item.displayName)
    }
    if (!notifyEntries.isEmptyNode()) licInfo.c(strings[21], notifyEntries)
    obj.c(strings[22], licInfo)
    obj.a(strings[15], current.fullName)
    if (nw != null) converter.write(nw.findEntryFor(current), obj)
    obj.a(strings[12], current.title)
    obj.c(strings[26], mutableArray(entries))

    if (!labels.isEmpty())
      // Sorting makes the label order independent of insertion order, which matters because equals
      // and hashCode compare serialized trees.
      obj.c(strings[20], mutableArray(labels.sorted().map { toNode(it) }))

    if (oldest != null) obj.c(strings[18], converter.toStore(oldest))

    return obj
  }

  fun getLatest(): Item = latest
  fun getId(): String = id
  fun getItems(): List<Item> = items

  /**
   * Rebuilds both trees on every call, so equality covers items, labels, status and latest, and
   * its result changes after any addItem or addLabel.
   */
  override fun equals(other: Any?): Boolean = other is UpdateChannel && toJson() == other.toJson()
  override fun hashCode(): Int = toJson().hashCode()
  
  companion object {
    private val strings: Array<String> = decodeStrings()

    private val ORDER: Comparator<UpdateChannel> = Comparator { first, second ->
      Item.buildOrder().compare(first.getLatest(), second.getLatest())
    }

    val order: Comparator<UpdateChannel> get() = ORDER

    // Unpacks the string table; every segment after the first one is prefixed by its length
    private fun decodeStrings(): Array<String> {
      val table = Array(27) { "" }
      var index = 0
      for ((packed, firstLength, key) in listOf(Triple("", 13, 81), Triple("", 4, 64))) {
        var length = firstLength
        var pos = 0
        while (true) {
          table[index++] = unmask(key, packed.substring(pos, pos + length).toCharArray())
          pos += length
          if (pos >= packed.length) break
          length = packed[pos].toInt()
          pos++
        }
      }
      return table
    }

    private fun unmask(key: Int, chars: CharArray): String {
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x5d).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 58
          1 -> 65
          2 -> 98
          3 -> 103
          4 -> 34
          5 -> 21
          else -> 93
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
