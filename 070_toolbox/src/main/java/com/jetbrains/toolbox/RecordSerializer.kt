/*
 * Converts AppSettings2 to and from a structured form with 14 elements, whose names come from an
 * 18-entry string table decoded when the object is created. The init block adds the element names
 * to the descriptor in index order, and a() lists one entry per index. serialize hands the field
 * writing to AppSettings2.write$Self. deserialize collects values into locals plus a bitmask of
 * the indices it saw, then calls the AppSettings2 constructor. The index order must therefore
 * agree across init, a(), the when branches in deserialize and the constructor's argument order.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.Hl
import c.b.d.In

// Serializer for AppSettings2
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object RecordSerializer : HL<AppSettings2> {
  /**
   * Declared before descriptor so the table exists when init reads it, because property
   * initializers and init blocks run in source order.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: GD

  override fun a(): Array<Gl<*>> {
    // Positions match element indices 0 to 13; index 10 is the only Hl(In.b) entry, matching the
    // List<String> read at index 10.
    val _init: Array<Gl<*>> = arrayOf(Gz.a(In.b), HF.b, HF.b, HF.b, HF.b, Gz.a(In.b), HF.b, HF.b, HF.b, In.b, Hl(In.b), Gz.a(In.b), In.b, HF.b)
    return _init
  }
  init {
    // The 14 passed here equals the number of names added below; each name's position becomes its
    // element index, so reordering these calls renumbers the fields.
    val s: H7 = H7(strings[7], this, 14)
    s.a(strings[1], true)
    s.a(strings[10], true)
    s.a(strings[17], true)
    s.a(strings[0], true)
    s.a(strings[8], true)
    s.a(strings[12], true)
    s.a(strings[5], true)
    s.a(strings[3], true)
    s.a(strings[4], true)
    s.a(strings[2], true)
    s.a(strings[13], true)
    s.a(strings[16], true)
    s.a(strings[9], true)
    s.a(strings[14], true)
    descriptor = s
  }
  
  override fun serialize(p: Hh, obj: AppSettings2) {
    val s: GD = descriptor
    val result: Hd = p.b(s)
    val reference: AppSettings2 = obj
    AppSettings2.`write$Self`(reference, result, s)
    // Runs after all fields are written, mirroring the h7.a call at the end of deserialize.
    result.a(s)
  }
  
  override fun deserialize(d: Hf): AppSettings2 {
    val strings11 = ConfigReader.descriptors
    var strings: String? = null
    var strings1: String? = null
    var boolean: Boolean = false
    var boolean1: Boolean = false
    var boolean2: Boolean = false
    var boolean3: Boolean = false
    var boolean4: Boolean = false
    var boolean5: Boolean = false
    var boolean6: Boolean = false
    var strings2: String? = null
    var strings3: List<String>? = null
    var strings4: String? = null
    var string: String? = null
    var boolean7: Boolean = false
    // Bitmask of the indices seen, where index i sets bit 1 shl i; for example, index 5 sets 0x20
    // and index 13 sets 0x2000. It becomes the constructor's first argument.
    var integer: Int = 0
    val h7: Ha = d.e(descriptor)
    var readByIndex = true
    // When h7.b() is true, every element is read in index order in one pass, and the mask becomes
    // Integer.MAX_VALUE, which has all 14 low bits set.
    if (h7.b()) {
      strings = h7.b(descriptor, 0, In.b) as String?
      boolean = h7.a(descriptor, 1)
      boolean1 = h7.a(descriptor, 2)
      boolean2 = h7.a(descriptor, 3)
      boolean3 = h7.a(descriptor, 4)
      strings1 = h7.b(descriptor, 5, In.b) as String?
      boolean4 = h7.a(descriptor, 6)
      boolean5 = h7.a(descriptor, 7)
      boolean6 = h7.a(descriptor, 8)
      strings2 = h7.i(descriptor, 9)
      strings3 = h7.a(descriptor, 10, Hl(In.b)) as List<String>?
      strings4 = h7.b(descriptor, 11, In.b) as String?
      string = h7.i(descriptor, 12)
      boolean7 = h7.a(descriptor, 13)
      integer = Integer.MAX_VALUE
      // The indexed loop is skipped after the full read only when descriptors is null; otherwise
      // it still runs.
      if (strings11 == null) readByIndex = false
    }
    if (readByIndex) {
      loop@ while (true) {
        // Returns the next element index; -1 ends the loop, and any value outside 0..13 throws bo
        // carrying that index.
        val integer1: Int = h7.b(descriptor)
        if (integer1 == -1) break
        if (integer1 !in 0..13) {
          throw bo(integer1)
        }
        var i: Int = integer1
        while (true) {
          when (i) {
            // The reads for indices 0, 5, 10 and 11 receive the field's current value as an extra
            // argument, unlike the plain reads.
            0 -> { strings = h7.b(descriptor, 0, In.b, strings) as String?; integer = integer or 0x1 }
            1 -> { boolean = h7.a(descriptor, 1); integer = integer or 0x2 }
            2 -> { boolean1 = h7.a(descriptor, 2); integer = integer or 0x4 }
            3 -> { boolean2 = h7.a(descriptor, 3); integer = integer or 0x8 }
            4 -> { boolean3 = h7.a(descriptor, 4); integer = integer or 0x10 }
            5 -> { strings1 = h7.b(descriptor, 5, In.b, strings1) as String?; integer = integer or 0x20 }
            6 -> { boolean4 = h7.a(descriptor, 6); integer = integer or 0x40 }
            7 -> { boolean5 = h7.a(descriptor, 7); integer = integer or 0x80 }
            8 -> { boolean6 = h7.a(descriptor, 8); integer = integer or 0x100 }
            9 -> { strings2 = h7.i(descriptor, 9); integer = integer or 0x200 }
            10 -> { strings3 = h7.a(descriptor, 10, Hl(In.b), strings3) as List<String>?; integer = integer or 0x400 }
            11 -> { strings4 = h7.b(descriptor, 11, In.b, strings4) as String?; integer = integer or 0x800 }
            12 -> { string = h7.i(descriptor, 12); integer = integer or 0x1000 }
            13 -> { boolean7 = h7.a(descriptor, 13); integer = integer or 0x2000 }
          }
          // Without the descriptors array only the requested index is read;
          // with it the following fields are read as well, up to the last one.
          if (strings11 == null) continue@loop
          // With descriptors present, reading continues through every later index and stops after
          // 13, so starting at index 12 reads 12 and then 13.
          if (i == 13) break@loop
          i++
        }
      }
    }
    // Called once after all reads and before the object is built.
    h7.a(descriptor)
    // After the mask, the arguments follow element order 0 to 13, and the trailing argument is
    // always null.
    return AppSettings2(integer, strings, boolean, boolean1, boolean2, boolean3, strings1, boolean4, boolean5, boolean6, strings2, strings3, strings4, string, boolean7, null)
  }

  /**
   * Uses the same chunk scheme to fill 18 entries. The first segment starts with a 29-character
   * chunk under key 91 and the second with an 11-character chunk under key 78. Every later chunk's
   * length is read from the character just before it.
   */
  private fun decodeStrings(): Array<String> {
    val table = Array(18) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var count = 29
    var pos = -1
    var key = 91
    var lastPart = false
    while (true) {
      pos++
      table[index++] = decipherString(key, toXorChars(data.substring(pos, pos + count)))
      pos += count
      if (pos < length) {
        count = data[pos].code
        continue
      }
      if (lastPart) break
      data = ""
      length = data.length
      count = 11
      pos = -1
      key = 78
      lastPart = true
    }
    return table
  }

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character chunks are additionally XORed with 0x35.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x35).toChar()
    }
    return chars
  }

  private fun decipherString(key: Int, xorChars: CharArray): String {
    for (i in xorChars.indices) {
      val mask = when (i % 7) {
        0 -> 74
        1 -> 67
        2 -> 89
        3 -> 67
        4 -> 101
        5 -> 68
        else -> 53
      }
      // The mask cycles through seven values by index modulo 7; for example, indices 1, 3 and 10
      // all use 67.
      xorChars[i] = (xorChars[i].code xor (key xor mask)).toChar()
    }
    return String(xorChars).intern()
  }
}
