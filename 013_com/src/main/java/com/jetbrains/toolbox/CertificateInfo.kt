/*
 * Holds six string fields describing a certificate and gives them value semantics: equals and
 * hashCode both cover all six fields in declaration order. toString and toPropertyMap render the
 * fields with labels and keys looked up by index in STRINGS. The companion object builds STRINGS
 * once by calling decodeBlock twice into one list, which passes each segment through flipSingle
 * and then decode.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class CertificateInfo(val id: String, val subject: String, val issuer: String, val validFrom: String, val validTo: String, val sha256fingerprint: String) {
  fun toPropertyMap(): Zga {
    // Each key is picked by index in STRINGS, so these indices must match the order in which
    // decodeBlock appended the entries.
    return objectOf(STRINGS[5] to this.id, STRINGS[16] to this.subject, STRINGS[14] to this.issuer, STRINGS[3] to this.validFrom, STRINGS[17] to this.validTo, STRINGS[15] to this.sha256fingerprint)
  }

  public override fun toString(): String {
    // Puts a label from STRINGS before each field; the trailing empty string adds nothing to the
    // result.
    return STRINGS[4] + this.id + STRINGS[0] + this.subject + STRINGS[1] + this.issuer + STRINGS[11] + this.validFrom + STRINGS[10] + this.validTo + STRINGS[2] + this.sha256fingerprint + ""
  }

  public override fun hashCode(): Int {
    // Folds the fields with multiplier 31 in declaration order, so objects that are equal by
    // equals get equal hashes.
    var result = this.id.hashCode()
    result = result * 31 + this.subject.hashCode()
    result = result * 31 + this.issuer.hashCode()
    result = result * 31 + this.validFrom.hashCode()
    result = result * 31 + this.validTo.hashCode()
    result = result * 31 + this.sha256fingerprint.hashCode()
    return result
  }

  public override fun equals(other: Any?): Boolean {
    // Identity returns true at once; otherwise the fields are compared in declaration order and
    // the first mismatch returns false.
    if (this === other) return true
    if (other !is CertificateInfo) return false
    val isEqual = this.id == other.id
    if (!isEqual) return false
    val isEqual2 = this.subject == other.subject
    if (!isEqual2) return false
    val isEqual3 = this.issuer == other.issuer
    if (!isEqual3) return false
    val isEqual4 = this.validFrom == other.validFrom
    if (!isEqual4) return false
    val isEqual5 = this.validTo == other.validTo
    if (!isEqual5) return false
    val isEqual6 = this.sha256fingerprint == other.sha256fingerprint
    if (!isEqual6) return false
    return true
  }

  companion object {
    // String table, stored XOR-encoded and decoded on class load.
    private val STRINGS: Array<String> = run {
      val result = ArrayList<String>(18)
      // Both blocks append to the same list, so entries from the first block get the lower
      // indices.
      decodeBlock("", '\n'.code, 105, result)
      decodeBlock("", 7, 127, result)
      result.toTypedArray()
    }

    // Each segment after the first is prefixed by a char holding its length.
    private fun decodeBlock(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      // The first segment has length firstLength; after each segment, if data remains, the next
      // char's code gives the next length and is skipped. For example, a first length of 2
      // followed by a length char of 3 yields a 2-char segment, then a 3-char one.
      var segmentLength = firstLength
      var offset = 0
      while (true) {
        out.add(decode(key, flipSingle(data.substring(offset, offset + segmentLength))))
        offset += segmentLength
        if (offset >= data.length) return
        segmentLength = data[offset].code
        offset++
      }
    }

    private fun flipSingle(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-character segments are changed here, by XOR with 0x40; longer ones pass through
      // as they are.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 indices and is combined with key, so each char is XORed with
        // key xor mask; at index 0 with key 105 that is 105 xor 65 = 40.
        val mask = when (index % 7) {
          0 -> 65
          1 -> 27
          2 -> 22
          3 -> 73
          4 -> 79
          5 -> 25
          else -> 64
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
