/*
 * Holds one patch record between two builds of an application: eight required values, plus
 * checksum, extras and meta, which default to null or an empty list. The serializer builds it
 * through the seen1 constructor, whose bit mask must show that each required field arrived. It
 * writes it back through writeSelf, which leaves out optional fields still at their defaults
 * unless the output's check asks for them. Missing-field errors take their names from a string
 * table decoded when the companion loads. Instances sort by fromBuild, then by toBuild, through
 * Version.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Hl
import c.b.d.Il
import c.b.d.In
import com.jetbrains.toolbox.auth.TokenInfo
import com.jetbrains.toolbox.auth.TokenInfoSerializer

/**
 * The property order matches writeSelf indexes 0 to 10 and seen1 bits 0x1 to 0x400, so moving,
 * adding or removing a property means changing all three together.
 */
@Gs
data class PatchInfo(
  @Gr("application_id")
  val applicationId: String,
  @Gr("from_build")
  val fromBuild: String,
  @Gr("to_build")
  val toBuild: String,
  val type: OperatingSystem,
  val channel: String,
  private val displayName: String,
  private val size: Long,
  private val files: List<ChecksumEntry>,
  private val checksum: TokenInfo? = null,
  val extras: List<String> = listOf(),
  val meta: SearchConfig? = null
) : Comparable<PatchInfo>, AccountHolder {
  // Used by the serializer: every required field must have its bit set in seen1.
  @Deprecated(message = "This synthesized declaration should not be used directly")
  constructor(
    seen1: Int,
    applicationId: String?,
    fromBuild: String?,
    toBuild: String?,
    type: OperatingSystem?,
    channel: String?,
    displayName: String?,
    size: Long,
    files: List<ChecksumEntry>?,
    checksum: TokenInfo?,
    extras: List<String>?,
    meta: SearchConfig?,
    serializationConstructorMarker: Il?
  ) : this(
    requirePresent(seen1, 0x1, 17, applicationId),
    requirePresent(seen1, 0x2, 21, fromBuild),
    requirePresent(seen1, 0x4, 5, toBuild),
    requirePresent(seen1, 0x8, 10, type),
    requirePresent(seen1, 0x10, 19, channel),
    requirePresent(seen1, 0x20, 13, displayName),
    requirePresent(seen1, 0x40, 8, size),
    requirePresent(seen1, 0x80, 22, files),
    if ((seen1 and 0x100) != 0) checksum else null,
    if ((seen1 and 0x200) != 0) extras!! else listOf(),
    if ((seen1 and 0x400) != 0) meta else null
  )

  override fun getDisplayName(): String {
    return this.displayName
  }

  override fun getSize(): Long {
    return this.size
  }

  fun getSizeBytes(): Long {
    return this.size
  }

  override fun getFiles(): List<ChecksumEntry> {
    return this.files
  }

  override fun getChecksum(): TokenInfo? {
    return this.checksum
  }

  fun isComplete(): Boolean {
    // Only the three identifiers are checked; channel, files and the other fields play no part in
    // the result.
    return this.applicationId != "" && this.fromBuild != "" && this.toBuild != ""
  }

  /**
   * The ordering is by fromBuild first; toBuild decides only when both fromBuild strings are
   * exactly equal. Each call builds new Version objects from the strings.
   */
  override fun compareTo(other: PatchInfo): Int {
    if (this.fromBuild == other.fromBuild) {
      return Version(this.toBuild).compareTo(Version(other.toBuild))
    }
    return Version(this.fromBuild).compareTo(Version(other.fromBuild))
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    fun writeSelf(self: PatchInfo, output: Hd, serialDesc: GD) {
      output.a(serialDesc, 0, self.applicationId)
      output.a(serialDesc, 1, self.fromBuild)
      output.a(serialDesc, 2, self.toBuild)
      output.a(serialDesc, 3, OperatingSystemSerializer, self.type)
      output.a(serialDesc, 4, self.channel)
      output.a(serialDesc, 5, self.displayName)
      output.a(serialDesc, 6, self.size)
      output.a(serialDesc, 7, Hl(ChecksumEntrySerializer), self.files)
      // When checksum is null and output.a(serialDesc, 8) is false, index 8 is not written, so a
      // reader leaves bit 0x100 clear and the constructor falls back to null.
      if (self.checksum != null || output.a(serialDesc, 8)) {
        output.b(serialDesc, 8, TokenInfoSerializer, self.checksum)
      }
      // extras is compared by content with a new empty list, so any non-empty list is written, and
      // an empty one is written only when output.a(serialDesc, 9) returns true.
      if (self.extras != listOf<String>() || output.a(serialDesc, 9)) {
        output.a(serialDesc, 9, Hl(In.b), self.extras)
      }
      if (self.meta != null || output.a(serialDesc, 10)) {
        output.b(serialDesc, 10, SearchConfigSerializer, self.meta)
      }
    }

    // Throws the missing-field error when the field's bit is absent from the seen mask.
    @Suppress("UNCHECKED_CAST")
    private fun <T> requirePresent(seen: Int, mask: Int, nameIndex: Int, value: T?): T {
      // Example: a seen mask of 0x7F lacks 0x80, so the files check throws bn with strings[22]. A
      // passing check returns the value unchanged through an unchecked cast.
      if ((seen and mask) == 0) {
        throw bn(strings[nameIndex])
      }
      return value as T
    }

    private fun decodeStrings(): Array<String> {
      // requirePresent reads entries 5 through 22 by fixed index, so the two chunks must produce
      // them in this order and fill at least 23 slots.
      val decoded = ArrayList<String>(23)
      decodeChunk("", 10, 126, decoded)
      decodeChunk("", 10, 69, decoded)
      return decoded.toTypedArray()
    }

    // Each entry after the first is prefixed by a char holding its length.
    private fun decodeChunk(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The first entry takes firstLength chars. After that, the char just past each entry gives
      // the next entry's length. With firstLength 10, chars 0 to 9 form entry one, char 10 holds
      // length n, and the next entry spans 11 to 11 + n. The loop ends once index reaches the end
      // of data.
      var length = firstLength
      var index = 0
      while (true) {
        into.add(decode(key, data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return
        }
        length = data[index].code
        index++
      }
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-char entry gets an extra XOR with 0x5e before the common pass below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      for (position in chars.indices) {
        // The mask repeats every seven positions. Position 9 gives 9 % 7 = 2 and uses 85, the same
        // as position 2.
        val mask = when (position % 7) {
          0 -> 85
          1 -> 33
          2 -> 85
          3 -> 30
          4 -> 66
          5 -> 34
          else -> 94
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      // Interning makes each decoded name share the one pooled String instance.
      return String(chars).intern()
    }
  }
}
