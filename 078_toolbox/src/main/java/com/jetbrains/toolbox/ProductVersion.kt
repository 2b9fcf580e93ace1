/*
 * Holds a version string together with a VcsType and decides whether two such values describe the
 * same thing. Equality and hashing use both fields exactly. matches instead parses each version
 * with ManifestParser and compares the parsed url, checksum, size and name under looser rules.
 * toString and matches read fixed slots of a string table that decodeStrings fills when the
 * companion loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.b.ti

class ProductVersion(val version: String, val type: VcsType = VcsType.Git) {

  companion object {
    private val strings: kotlin.Array<kotlin.String> = decodeStrings()

    @JvmStatic
    val DEFAULT = ProductVersion("")
  }

  fun toLazyValue(): fR {
    return buildObject(SettingsWriter2(this))
  }

  override fun toString(): String = strings[4] + version + strings[14] + type + ""

  override fun hashCode(): Int {
    return version.hashCode()*31 + type.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this !== other) {
      if (other is ProductVersion) {
        val otherVersion = other
        if (version == otherVersion.version && type == otherVersion.type) {
          return true
        }
      }
      return false
    }
    return true
  }

  /**
   * The types must match, and the parsed url and checksum must be equal, before size and name are
   * examined. Any mismatch there returns false.
   */
  fun matches(other: ProductVersion): Boolean {
    if (type != other.type) {
      return false
    }
    val own = ManifestParser(version)
    val theirs = ManifestParser(other.version)
    if (own.url == theirs.url && own.checksum == theirs.checksum) {
      val ownSizeValue: String = own.size ?: ""
      var ownSize = ownSizeValue
      if (!ownSize.endsWith("")) {
        ownSize = ownSize + ""
      }
      val otherSizeValue: String = theirs.size ?: ""
      var otherSize = otherSizeValue
      if (!otherSize.endsWith("")) {
        otherSize = otherSize + ""
      }
      // For Git entries whose url equals strings[1], a size that ends with the suffix checked for
      // its side loses its last five characters before the sizes are compared. Differing names
      // then pass only when both names are in the candidates list.
      if (type == VcsType.Git) {
        val ownUrl = own.url
        if (ownUrl == strings[1]) {
          if (ownSize.endsWith(strings[11])) {
            ownSize = ownSize.substring(0, ownSize.length - 5) + ""
          }
          if (otherSize.endsWith(strings[0])) {
            otherSize = otherSize.substring(0, otherSize.length - 5) + ""
          }
          if (ownSize != otherSize) {
            return false
          }
          if (own.name != theirs.name) {
            val candidates = arrayOf(strings[9], strings[8],
                                     strings[5], "")
            val candidateSet = ti.a(*candidates)
            return candidateSet.contains(own.name) && candidateSet.contains(theirs.name)
          }
          return true
        }
      }
      // Outside that Git case, sizes must match exactly. Differing names pass only when one side
      // equals the literal tested first and the other side is strings[6] or strings[15].
      if (ownSize != otherSize) {
        return false
      }
      if (own.name != theirs.name) {
        if (own.name == "") {
          val otherName = theirs.name
          if (otherName == strings[6]
            || theirs.name == strings[15]) {
            return true
          }
        }
        val ownName = own.name
        if ((ownName != strings[6]
             && own.name != strings[15])
          || theirs.name != "") {
          return false
        }
      }
      return true
    }
    return false
  }
}

private fun toCharBuffer(s: kotlin.String): kotlin.CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 77).toChar()
  }
  return chars
}

/**
 * Each character is XORed with the key XORed with a mask picked by its index modulo 7, so one key
 * yields seven different effective masks. The rebuilt string is then interned.
 */
private fun rebuildString(key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
  val length = chars.size
  var index = 0
  while (true) {
    if (length <= index) {
      return String(chars).intern()
    }
    val c = chars[index]
    val mask: kotlin.Int = when (index % 7) {
      0 -> 101
      1 -> 46
      2 -> 10
      3 -> 64
      4 -> 63
      5 -> 38
      else -> 77
    }
    chars[index] = (c.code xor (key xor mask)).toChar()
    index++
  }
}

// Decodes the string table used by ProductVersion.
private fun decodeStrings(): kotlin.Array<kotlin.String> {
  // Reads the data as a series of records: one character whose code gives the record length, then
  // that many characters. Each record is decoded by rebuildString into the next of the 17 slots.
  // Records of the first stream use key 14. When that stream runs out, the variables are reset to
  // a second stream whose records use key 115 until it also ends.
  val result: kotlin.Array<kotlin.String> = kotlin.Array(17) { "" }
  var slot = 0
  var data = ""
  var length = "".length
  var chunkSize = '\u0005'
  var position = -1
  outer@ while (true) {
    var key = 14
    position++
    var chunk = data.substring(position, position + chunkSize.code)
    var phase = -1
    while (true) {
      val decoded = rebuildString(key, toCharBuffer(chunk))
      if (phase == 0) {
        result[slot++] = decoded
        position += chunkSize.code
        if (position < length) {
          chunkSize = data[position]
        } else {
          break@outer
        }
      } else {
        result[slot++] = decoded
        position += chunkSize.code
        if (position < length) {
          chunkSize = data[position]
          continue@outer
        }
        data = ""
        length = "".length
        chunkSize = '\u0005'
        position = -1
      }
      key = 115
      position++
      chunk = data.substring(position, position + chunkSize.code)
      phase = 0
    }
  }
  return result
}
