/*
 * Converts LicenseInfo to and from six elements indexed 0 to 5. serialize leaves the per-field
 * work to LicenseInfo.write. deserialize stores each element in a local and sets bit 1 shl index
 * in bitMask0, then builds LicenseInfo with defaults for every unset bit. The index order must
 * stay the same across descriptor, a(), write and deserialize.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bn
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

object LicenseInfoSerializer : c.b.d.HJ<LicenseInfo> {

  // Only the first element is required; the rest fall back to their defaults.
  override val descriptor: GB = H5("com.jetbrains.toolbox.serialization.LicenseInfo", this, 6).apply {
    a("license_is_required", false)
    a("sales_code", true)
    a("is_part_of", true)
    a("sales_codes_editions", true)
    a("buy_url", true)
    a("major_release_date", true)
  }

  override fun b(): Array<Gj<*>> = HK.a(this)

  override fun a(): Array<Gj<*>> {
    // There is one entry per element in index order, and Hj(Il.b) at index 3 is the same value
    // that write and deserialize use for the list.
    return arrayOf(HD.b, Il.b, Il.b, Hj(Il.b), Il.b, Il.b)
  }

  override fun serialize(encoder: Hf, value: LicenseInfo) {
    val desc = descriptor
    val compositeOutput = encoder.b(desc)

    LicenseInfo.write(value, compositeOutput, desc)

    compositeOutput.a(desc)
  }

  override fun deserialize(decoder: Hd): LicenseInfo {
    var bitMask0 = 0
    val desc = descriptor
    var local0 = false
    var local1 = ""
    var local2 = ""
    var local3: List<String>? = null
    var local4 = ""
    var local5 = ""

    val input = decoder.e(desc)
    // When input.b() returns true, all six elements are read in fixed order with no index lookup,
    // which leaves bitMask0 at 63.
    if (input.b()) {
      local0 = input.a(desc, 0)
      bitMask0 = bitMask0.or(1)
      local1 = input.i(desc, 1)
      bitMask0 = bitMask0.or(2)
      local2 = input.i(desc, 2)
      bitMask0 = bitMask0.or(4)
      local3 = input.a(desc, 3, Hj(Il.b)) as List<String>
      bitMask0 = bitMask0.or(8)
      local4 = input.i(desc, 4)
      bitMask0 = bitMask0.or(16)
      local5 = input.i(desc, 5)
      bitMask0 = bitMask0.or(32)
    } else {
      loop@ while (true) {
        // Indexes can arrive in any order: -1 ends the loop, and any value outside 0 to 5 throws
        // bo with that index.
        when (val index = input.b(desc)) {
          -1 -> break@loop
          0 -> {
            local0 = input.a(desc, 0)
            bitMask0 = bitMask0.or(1)
          }
          1 -> {
            local1 = input.i(desc, 1)
            bitMask0 = bitMask0.or(2)
          }
          2 -> {
            local2 = input.i(desc, 2)
            bitMask0 = bitMask0.or(4)
          }
          3 -> {
            // The list read so far, which is null the first time, is passed back in, so a repeated
            // index 3 is handed the earlier value.
            local3 = input.a(desc, 3, Hj(Il.b), local3) as List<String>
            bitMask0 = bitMask0.or(8)
          }
          4 -> {
            local4 = input.i(desc, 4)
            bitMask0 = bitMask0.or(16)
          }
          5 -> {
            local5 = input.i(desc, 5)
            bitMask0 = bitMask0.or(32)
          }
          else -> throw bo(index)
        }
      }
    }

    input.a(desc)

    // Element 0 has no constructor default, so decoding fails here, naming the field, when its bit
    // was never set.
    if (bitMask0.and(1) == 0) throw bn("license_is_required")

    // For example, if only indexes 0 and 4 were read, bitMask0 is 17, so buy_url takes local4 and
    // the other optional fields get empty strings or an empty list.
    return LicenseInfo(local0,
     if (bitMask0.and(2) == 0) "" else local1,
     if (bitMask0.and(4) == 0) "" else local2,
     if (bitMask0.and(8) == 0) emptyList() else local3!!,
     if (bitMask0.and(16) == 0) "" else local4,
     if (bitMask0.and(32) == 0) "" else local5
    )
  }
}
