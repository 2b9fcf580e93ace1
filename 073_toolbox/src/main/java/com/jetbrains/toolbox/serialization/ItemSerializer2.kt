/*
 * Reads and writes ProductInfo with a 19-element descriptor built from a string table that is
 * decoded when the object loads. Deserialization fills locals in one of two ways: a fixed
 * sequential pass, or a loop over the indexes the decoder reports. Each index received is recorded
 * as a bit in a mask, and that mask is passed to ProductInfo with the values. Serialization gets
 * an output from the encoder for the descriptor, hands it to ProductInfo.writeSelf, then calls
 * output.a.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.GV
import c.b.d.He
import c.b.d.Hv
import kotlin.Deprecated
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object ItemSerializer2 : GT<ProductInfo> {
  /**
   * Must stay declared before descriptor: object properties initialize in source order and
   * buildDescriptor indexes into this array, so reordering them would fail with a
   * NullPointerException.
   */
  private val strings: Array<String?> = decodeStrings()

  override val descriptor: FL = buildDescriptor()

  override fun deserialize(decoder: Gn): ProductInfo {
    // Bit n is set once element n is read, so the 19 elements use bits 0x1 through 0x40000.
    var seenMask = 0
    var id: String? = null
    var displayName: String? = null
    var vendor: NamedValue2? = null
    var category: String? = null
    var orderValue = 0
    var releaseTimestamp: String? = null
    var homeUrl: String? = null
    var iconUrl: String? = null
    var downloadUrl: String? = null
    var whatsNewUrl: String? = null
    var version: Version? = null
    var majorVersion: String? = null
    var channel: Channel? = null
    var releaseInfo: Payload? = null
    var licenseAgreement: LicenseInfo? = null
    var packageInfo: RequiredHtml? = null
    var intellijPlatform: DesktopEntry? = null
    var extra: AppConfig? = null
    var installArguments: InstallArguments? = null
    val gi = decoder.e(descriptor)

    // When gi.b() is true, every element is read once in index order 0 to 18 with no index lookup,
    // and the mask becomes Int.MAX_VALUE, marking every bit.
    if (gi.b()) {
      id = gi.i(descriptor, 0)
      displayName = gi.i(descriptor, 1)
      vendor = gi.b(descriptor, 2, NamedValue2Serializer) as NamedValue2?
      category = gi.i(descriptor, 3)
      orderValue = gi.e(descriptor, 4)
      releaseTimestamp = gi.i(descriptor, 5)
      homeUrl = gi.i(descriptor, 6)
      iconUrl = gi.i(descriptor, 7)
      downloadUrl = gi.i(descriptor, 8)
      whatsNewUrl = gi.i(descriptor, 9)
      version = gi.a(descriptor, 10, VersionSerializer) as Version?
      majorVersion = gi.i(descriptor, 11)
      channel = gi.a(descriptor, 12, ChannelSerializer) as Channel?
      releaseInfo = gi.b(descriptor, 13, PayloadSerializer) as Payload?
      licenseAgreement = gi.b(descriptor, 14, LicenseInfoSerializer) as LicenseInfo?
      packageInfo = gi.b(descriptor, 15, RequiredHtmlSerializer) as RequiredHtml?
      intellijPlatform = gi.a(descriptor, 16, DesktopEntrySerializer) as DesktopEntry?
      extra = gi.b(descriptor, 17, AppConfigSerializer) as AppConfig?
      installArguments = gi.b(descriptor, 18, InstallArgumentsSerializer) as InstallArguments?
      seenMask = Int.MAX_VALUE
    } else {
      // Otherwise indexes arrive in whatever order gi.b(descriptor) returns them, until -1; each
      // case stores the value and ORs in 1 shl index, e.g. index 4 (orderValue) sets 0x10. A
      // repeated index overwrites the value, object fields pass their current value as a fourth
      // argument, and an index outside 0..18 throws bn(index).
      while (true) {
        when (val index = gi.b(descriptor)) {
          -1 -> { break }
          0 -> {
            id = gi.i(descriptor, 0); seenMask = seenMask or 0x1
          }
          1 -> {
            displayName = gi.i(descriptor, 1); seenMask = seenMask or 0x2
          }
          2 -> {
            vendor = gi.b(descriptor, 2, NamedValue2Serializer, vendor) as NamedValue2?; seenMask = seenMask or 0x4
          }
          3 -> {
            category = gi.i(descriptor, 3); seenMask = seenMask or 0x8
          }
          4 -> {
            orderValue = gi.e(descriptor, 4); seenMask = seenMask or 0x10
          }
          5 -> {
            releaseTimestamp = gi.i(descriptor, 5); seenMask = seenMask or 0x20
          }
          6 -> {
            homeUrl = gi.i(descriptor, 6); seenMask = seenMask or 0x40
          }
          7 -> {
            iconUrl = gi.i(descriptor, 7); seenMask = seenMask or 0x80
          }
          8 -> {
            downloadUrl = gi.i(descriptor, 8); seenMask = seenMask or 0x100
          }
          9 -> {
            whatsNewUrl = gi.i(descriptor, 9); seenMask = seenMask or 0x200
          }
          10 -> {
            version = gi.a(descriptor, 10, VersionSerializer, version) as Version?; seenMask = seenMask or 0x400
          }
          11 -> {
            majorVersion = gi.i(descriptor, 11); seenMask = seenMask or 0x800
          }
          12 -> {
            channel = gi.a(descriptor, 12, ChannelSerializer, channel) as Channel?; seenMask = seenMask or 0x1000
          }
          13 -> {
            releaseInfo = gi.b(descriptor, 13, PayloadSerializer, releaseInfo) as Payload?; seenMask = seenMask or 0x2000
          }
          14 -> {
            licenseAgreement = gi.b(descriptor, 14, LicenseInfoSerializer, licenseAgreement) as LicenseInfo?; seenMask = seenMask or 0x4000
          }
          15 -> {
            packageInfo = gi.b(descriptor, 15, RequiredHtmlSerializer, packageInfo) as RequiredHtml?; seenMask = seenMask or 0x8000
          }
          16 -> {
            intellijPlatform = gi.a(descriptor, 16, DesktopEntrySerializer, intellijPlatform) as DesktopEntry?; seenMask = seenMask or 0x10000
          }
          17 -> {
            extra = gi.b(descriptor, 17, AppConfigSerializer, extra) as AppConfig?; seenMask = seenMask or 0x20000
          }
          18 -> {
            installArguments = gi.b(descriptor, 18, InstallArgumentsSerializer, installArguments) as InstallArguments?; seenMask = seenMask or 0x40000
          }
          else -> throw bn(index)
        }
      }
    }
    // Placed after both branches so it runs on gi whichever read path was taken.
    gi.a(descriptor)

    // seenMask goes first, followed by the 19 values in descriptor index order and a fixed
    // trailing null.
    return ProductInfo(
      seenMask,
      id, displayName, vendor, category, orderValue, releaseTimestamp,
      homeUrl, iconUrl, downloadUrl, whatsNewUrl, version, majorVersion,
      channel, releaseInfo, licenseAgreement, packageInfo,
      intellijPlatform, extra, installArguments, null
    )
  }

  /**
   * All element writes for one value go through the single output obtained for this descriptor,
   * between encoder.b and output.a.
   */
  override fun serialize(encoder: Gp, value: ProductInfo) {
    val output = encoder.b(descriptor)
    ProductInfo.writeSelf(value, output, descriptor)
    output.a(descriptor)
  }

  override fun b(): Array<Ft<*>> = GU.a(this)

  /**
   * Entry i lines up with descriptor index i. The FH.a-wrapped entries (2, 13, 14, 15, 17, 18)
   * match the gi.b reads with a serializer. The bare VersionSerializer, ChannelSerializer and
   * DesktopEntrySerializer match the gi.a reads, GV.b sits at the int slot and Hv.b at every
   * string slot.
   */
  override fun a(): Array<Ft<*>> = arrayOf(
    Hv.b,
    Hv.b,
    FH.a(NamedValue2Serializer),
    Hv.b,
    GV.b,
    Hv.b,
    Hv.b,
    Hv.b,
    Hv.b,
    Hv.b,
    VersionSerializer,
    Hv.b,
    ChannelSerializer,
    FH.a(PayloadSerializer),
    FH.a(LicenseInfoSerializer),
    FH.a(RequiredHtmlSerializer),
    DesktopEntrySerializer,
    FH.a(AppConfigSerializer),
    FH.a(InstallArgumentsSerializer)
  )

  /**
   * He gets strings[13], this serializer and a count of 19; the order of the a calls fixes indexes
   * 0 to 18 used by deserialize and a(), and the flag is true for indexes 2 to 8, 13 to 15, 17 and
   * 18.
   */
  private fun buildDescriptor(): FL {
    val serialDescriptor = He(strings[13]!!, this, 19).apply {
      a(strings[10]!!, false)
      a(strings[0]!!, false)
      a(strings[18]!!, true)
      a(strings[19]!!, true)
      a(strings[21]!!, true)
      a(strings[22]!!, true)
      a(strings[6]!!, true)
      a(strings[7]!!, true)
      a(strings[11]!!, true)
      a(strings[20]!!, false)
      a(strings[15]!!, false)
      a(strings[5]!!, false)
      a(strings[14]!!, false)
      a(strings[3]!!, true)
      a(strings[9]!!, true)
      a(strings[8]!!, true)
      a(strings[2]!!, false)
      a(strings[1]!!, true)
      a(strings[17]!!, true)
    }
    return serialDescriptor
  }

  // The strings are stored scrambled in two packed pools, each with its own key.
  private fun decodeStrings(): Array<String?> {
    // The first pool fills slots from 0 and returns the next free index, where the second pool
    // continues, so the two calls must run in this order.
    val table = arrayOfNulls<String>(23)
    val next = decodePool("", 4, 58, table, 0)
    decodePool("", 11, 22, table, next)
    return table
  }

  // A pool is a run of chunks; every chunk after the first is preceded by a char holding its length.
  private fun decodePool(pool: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    // Starts at -1 because each pass first steps over a length char; on the first pass that lands
    // on 0. With firstLength 4, chars 0..3 form the chunk, offset becomes 4, the char there gives
    // the next length, and the next chunk starts at 5.
    var offset = -1
    while (true) {
      offset++
      out[index++] = unscramble(key, prepare(pool.substring(offset, offset + length)))
      offset += length
      if (offset >= pool.length) {
        return index
      }
      length = pool[offset].code
    }
  }

  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // A chunk shorter than two chars gets an extra XOR with 0x6d before unscramble applies its
    // position-based XOR.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6d).toChar()
    }
    return chars
  }

  private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles every seven positions, so at position 8 with key 58 the char is XORed with
      // 58 xor 25 = 35.
      val mask = when (i % 7) {
        0 -> 37
        1 -> 25
        2 -> 17
        3 -> 87
        4 -> 27
        5 -> 98
        else -> 109
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(chars).intern()
  }
}
