/*
 * Build exposes application identity and version values, all fixed once at first use. Init decodes
 * masked entries into one list, then loads a properties resource named by one entry. Version,
 * dates and snapshot flag come from it, each missing key falling back to a decoded default, and
 * the composite names join these pieces.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {

  val isSNAPSHOT: Boolean
  val Version: String
  val BuildDate: String
  val BuildYear: String
  @JvmField val ApplicationCode: String
  @JvmField val ApplicationName: String
  @JvmField val CompanyName: String
  @JvmField val CompanyBusinessName: String
  @JvmField val ApplicationFullName: String
  @JvmField val ApplicationDescription: String
  val ApplicationFullNameVersion: String
  val ApplicationFullNameVersionBuildDate: String
  val UserAgent: String

  init {
    val strings = ArrayList<String>(20)
    decodeBlob("", 8, 45, strings)
    // This blob's entries are appended after the first blob's, so the fixed indexes below depend
    // on this call order.
    decodeBlob("", 7, 111, strings)

    CompanyName = strings[13]
    ApplicationName = strings[14]
    CompanyBusinessName = strings[8]
    ApplicationFullName = strings[15]
    ApplicationDescription = strings[16]
    ApplicationCode = strings[7]

    val properties = Properties()
    this::class.java.getResourceAsStream(strings[1]).use { properties.load(it) }

    val snapshot: String? = properties.getProperty(strings[4])
    // A null or any value other than a case-insensitive true gives false.
    isSNAPSHOT = snapshot.toBoolean()
    Version = properties.getProperty(strings[18]) ?: strings[17]
    BuildDate = properties.getProperty(strings[5]) ?: strings[9]
    BuildYear = properties.getProperty(strings[2]) ?: strings[19]

    ApplicationFullNameVersion = strings[6] + Version
    ApplicationFullNameVersionBuildDate = strings[10] + Version + strings[3] + BuildDate + ""
    UserAgent = strings[0] + Version + strings[12] + System.getProperty(strings[11]) + ""
  }

  // Each blob holds masked entries; every entry after the first is preceded by a char giving its length.
  private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var index = -1
    while (true) {
      index++
      into += unmask(key, flipSingle(blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) return
      // The char just past an entry gives the next entry's length, and the increment at the loop
      // top skips that char.
      length = blob[index].code
    }
  }

  private fun flipSingle(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only one-char entries get this extra xor before unmasking.
      chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 126
        1 -> 82
        2 -> 62
        3 -> 100
        4 -> 112
        5 -> 21
        else -> 12
      }
      // Each char is xored with the key combined with a salt chosen by its position mod 7.
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
