/*
 * Holds update settings: a SearchFilters value and an installAutomatically flag, which default to
 * a fresh SearchFilters() and true. UpdateConfigSerializer2 writes it through writeSelf, which can
 * leave out values equal to those defaults. It rebuilds it through the mask-taking constructor,
 * which starts from the defaults and copies in only the elements marked as read.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

@Gs(UpdateConfigSerializer2::class)
data class UpdateConfig2(
  var settings: SearchFilters = SearchFilters(),
  @Gr("install_automatically") var installAutomatically: Boolean = true
) {
  constructor(
    seen1: Int,
    settings: SearchFilters?,
    installAutomatically: Boolean,
    serializationConstructorMarker: Il?
  ) : this() {
    // Fields that were not seen, or a null holder, keep their default values.
    val holder = PluginDescriptor.getHolder()
    if ((seen1 and 1) != 0 && holder != null) {
      // Bit 1 of seen1 stands for settings; when that bit is set, settings must be non-null or the
      // !! throws.
      this.settings = settings!!
    }
    if ((seen1 and 2) != 0 && holder != null) {
      this.installAutomatically = installAutomatically
    }
  }

  override fun toString(): String {
    return strings[5] + this.settings + strings[1] + this.installAutomatically + ""
  }

  override fun hashCode(): Int {
    // A true flag adds 1, so settings hashing to 2 with installAutomatically true gives 2 * 31 + 1
    // = 63.
    return this.settings.hashCode() * 31 + (if (this.installAutomatically) 1 else 0)
  }

  override fun equals(other: Any?): Boolean {
    if (this !== other) {
      if (other is UpdateConfig2) {
        val that = other as UpdateConfig2
        if (this.settings == that.settings && this.installAutomatically == that.installAutomatically) {
          return true
        }
      }

      return false
    } else {
      return true
    }
  }

  companion object {
    private val strings: Array<String> = decodeStringTable()

    @JvmStatic
    fun writeSelf(self: UpdateConfig2, output: Hd, serialDesc: GD) {
      // A settings value equal to a fresh SearchFilters() is written only when
      // output.a(serialDesc, 0) returns true; any other value is always written.
      if (self.settings != SearchFilters() || output.a(serialDesc, 0)) {
        output.a(serialDesc, 0, RecordSerializer, self.settings)
      }

      // Likewise, the flag is written whenever it is false, and when it is true only if
      // output.a(serialDesc, 1) returns true.
      if (!self.installAutomatically || output.a(serialDesc, 1)) {
        output.a(serialDesc, 1, self.installAutomatically)
      }
    }

    // Unpacks two encrypted, length-prefixed string blocks into the string table.
    private fun decodeStringTable(): Array<String> {
      val table = arrayOfNulls<String>(6)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 10
      var key = 21
      var position = -1
      var secondPart = false
      while (true) {
        // Each pass takes one chunk and stores it in the next table slot. When the first block
        // runs out, the loop restarts once on the second block with its own first length and key,
        // then stops when that block ends.
        position++
        table[count++] = decryptString(key, xorChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        packedLength = packed.length
        chunkLength = 6
        key = 104
        position = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5b).toChar()
      }

      return chars
    }

    private fun decryptString(key: Int, src: CharArray): String {
      val size = src.size
      var mask: Int
      for (index in 0 until size) {
        mask = when (index % 7) {
          0 -> 63
          1 -> 44
          2 -> 43
          3 -> 36
          4 -> 95
          5 -> 127
          else -> 91
        }

        src[index] = (src[index].code xor (key xor mask)).toChar()
      }

      return String(src).intern()
    }
  }
}
