/*
 * Describes a repository by its remote URL and VCS type, and decides whether two such descriptions
 * point at the same repository. A companion string table is filled once, at class initialisation,
 * by decodeStrings. isSimilar and toString read fixed indices of that table, up to index 18.
 * isSimilar parses both URLs, compares type, host, port and path, and then applies protocol rules
 * that differ for one particular Git host.
 */
package com.jetbrains.toolbox.datamodel

data class VcsInfo(val remoteUrl: String, val vcsType: VcsType = VcsType.Git) {
  companion object {
    // strings are stored encoded and decoded once when the class is initialised
    private val strings: Array<String> = decodeStrings()

    val NO_VCS = VcsInfo("")

    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(19)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 7
      var position = -1
      var key = 17
      var secondPart = false
      // Walks the data in chunks. Each chunk after the first takes its length from the character
      // just before it. When the first block runs out, the loop switches once to a second block
      // with a new key, then stops after that block.
      while (true) {
        position++
        val chunk = data.substring(position, position + chunkLength)
        result[index++] = decode(key, toChars(chunk))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '2'.code
        position = -1
        key = 88
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven characters and is combined with the block key before the
        // XOR, so the same characters decode differently under each key.
        val mask = when (i % 7) {
          0 -> 88
          1 -> 17
          2 -> 6
          3 -> 33
          4 -> 3
          5 -> 46
          else -> 75
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun isSimilar(right: VcsInfo): Boolean {
    if (vcsType != right.vcsType) return false
    val leftUrl = UrlParser(remoteUrl)
    val rightUrl = UrlParser(right.remoteUrl)
    // Host and port must match exactly before paths are looked at.
    if (leftUrl.host != rightUrl.host || leftUrl.port != rightUrl.port) return false

    var leftPath = leftUrl.path ?: ""
    if (!leftPath.endsWith("")) {
      leftPath += ""
    }
    var rightPath = rightUrl.path ?: ""
    if (!rightPath.endsWith("")) {
      rightPath += ""
    }

    if (vcsType == VcsType.Git && leftUrl.host == strings[12]) {
      // For this host, the last 5 characters are cut from a path that ends with the given table
      // entry before the two paths are compared.
      if (leftPath.endsWith(strings[11])) leftPath = leftPath.substring(0, leftPath.length - 5) + ""
      if (rightPath.endsWith(strings[6])) rightPath = rightPath.substring(0, rightPath.length - 5) + ""

      if (leftPath != rightPath) return false

      if (leftUrl.protocol != rightUrl.protocol) {
        // Differing protocols still count as similar here when both belong to this small set.
        val compatibleProtocols = setOf(strings[15], strings[3], strings[9], "")
        return compatibleProtocols.contains(leftUrl.protocol) && compatibleProtocols.contains(rightUrl.protocol)
      }
      else {
        return true
      }
    }

    if (leftPath != rightPath) return false

    if (leftUrl.protocol != rightUrl.protocol) {
      // an empty protocol only matches one of two specific protocols on the other side
      if (leftUrl.protocol == "") {
        if (rightUrl.protocol != strings[14] && rightUrl.protocol != strings[18]) return false
      }
      else if (leftUrl.protocol != strings[14] && leftUrl.protocol != strings[18]) {
        return false
      }
      else {
        if (rightUrl.protocol != "") return false
      }
    }

    return true
  }

  override fun toString(): String {
    return strings[7] + remoteUrl + strings[2] + vcsType + ""
  }

  override fun hashCode(): Int {
    // Uses the same two fields as equals, so equal values share a hash code.
    var result = remoteUrl.hashCode()
    result = 31 * result + vcsType.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VcsInfo) return false

    if (remoteUrl != other.remoteUrl) return false
    if (vcsType != other.vcsType) return false

    return true
  }
}
