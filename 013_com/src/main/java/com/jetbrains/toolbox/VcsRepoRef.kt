/*
 * Identifies a repository by a url string and a VcsType, with Git as the default type. equals and
 * hashCode use only the raw url and type. isSameRepo is looser: it parses both urls with
 * LinkParser and compares version, description, url and name, treating some names as
 * interchangeable. toNode writes the reference out through StateWriter and buildObject.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class VcsRepoRef(private val url: String, private val type: VcsType = VcsType.Git) {
  companion object {
    private val EMPTY = VcsRepoRef("", VcsType.Git)
    @JvmStatic
    fun getEMPTY() = EMPTY
  }

  fun toNode(): Zga = buildObject(StateWriter(this))

  fun isSameRepo(other: VcsRepoRef): Boolean {
    // Differing types fail before any url is parsed.
    if (type != other.type) return false

    val seA = LinkParser(url)
    val seB = LinkParser(other.url)

    if (seA.getVersion() != seB.getVersion()) return false
    if (seA.getDescription() != seB.getDescription()) return false

    val urlA = (seA.getUrl() ?: "").let { if (it.endsWith("")) it else it + "" }
    val urlB = (seB.getUrl() ?: "").let { if (it.endsWith("")) it else it + "" }
    // This branch runs only for Git with the version strings[2]; every other case compares the url
    // exactly in the else branch.
    if (type == VcsType.Git && seA.getVersion() == strings[2]) {
      // Cuts the last five characters when the url ends with the suffix, so a url with and without
      // it compares equal.
      val a = urlA.let { if (it.endsWith(strings[13])) it.substring(0, it.length - 5) + "" else it }
      val b = urlB.let { if (it.endsWith(strings[8])) it.substring(0, it.length - 5) + "" else it }

      if (a != b) return false

      // Differing names still match when both are in the set; for example strings[6] and "" match,
      // but strings[6] and any name outside the set do not.
      if (seA.getName() != seB.getName()) {
        val nameList = setOf(strings[6], strings[1], strings[15], "")
        return nameList.contains(seA.getName()) && nameList.contains(seB.getName())
      }
    } else {
      if (urlA != urlB) return false
      // Here differing names match only when one is empty and the other is strings[14] or
      // strings[4]; for example "" against strings[4] returns true, while "" against any other
      // name returns false.
      if (seA.getName() != seB.getName()) {
        when (seA.getName()) {
          "" -> if (seB.getName() == strings[14] || seB.getName() == strings[4]) return true
          strings[14], strings[4] -> if (seB.getName() == "") return true
          else -> return false
        }
        when (seB.getName()) {
          "" -> if (seA.getName() == strings[14] || seA.getName() == strings[4]) return true
          strings[14], strings[4] -> if (seA.getName() == "") return true
          else -> return false
        }
        return false
      }
    }
    return true
  }

  fun getUrl(): String = url

  fun getType(): VcsType = type

  override fun toString(): String = strings[0] + url + strings[7] + type + ""

  override fun hashCode(): Int {
    // Built only from url and type like equals, so two refs that isSameRepo accepts can still hash
    // differently.
    return 31 * url.hashCode() + type.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VcsRepoRef) return false

    return url == other.url &&
        type == other.type
  }

  // Obfuscated string table, decoded once from its length-prefixed blobs.
  private object strings {
    val table: Array<String> = arrayOfNulls<String>(17).also { out ->
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 18, 36), Triple("", 3, 124))) {
        var length = firstLength
        var pos = 0
        while (true) {
          out[count++] = decode(key, mask(blob.substring(pos, pos + length)))
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
          pos++
        }
      }
    }.requireNoNulls()

    operator fun get(index: Int): String = table[index]

    fun mask(part: String): CharArray {
      val cs = part.toCharArray()
      if (cs.size < 2) cs[0] = (cs[0].code xor 0x25).toChar()
      return cs
    }

    fun decode(key: Int, cs: CharArray): String {
      for (j in cs.indices) {
        val salt = when (j % 7) {
          0 -> 71
          1 -> 121
          2 -> 45
          3 -> 26
          4 -> 9
          5 -> 17
          else -> 37
        }
        cs[j] = (cs[j].code xor (key xor salt)).toChar()
      }
      return String(cs).intern()
    }
  }

}
