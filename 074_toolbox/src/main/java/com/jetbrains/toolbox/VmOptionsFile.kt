package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Represents a java vm options file. A simplified data structure to allow
 * reading and writing some properties.
 *
 */
class VmOptionsFile internal constructor(
  private val lines: MutableList<String>
) {
  fun findWithPrefix(prefix: String): List<String> {
    return lines.map(String::trim).filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }
  }

  val xmx: String?
    get() = findWithPrefix(VmOptionsFile[22]).firstOrNull()?.trim()

  /**
   * Sets xmx, replacing the first existing xmx line or prepending a new one.
   */
  fun setXmx(value: String) {
    val normalized = value.trim()
    if (normalized.isEmpty()) {
      Logger.warn(VmOptionsFile[26])
      return
    }

    Logger.info(VmOptionsFile[2] + normalized)
    val prefix = VmOptionsFile[22]

    for (i in lines.indices) {
      if (lines[i].trim().startsWith(prefix)) {
        lines[i] = prefix + normalized
        return
      }
    }

    lines.add(0, prefix + normalized)
  }

  val xmxInMegabytes: Int?
    get() {
      val value = xmx ?: return null
      val regex = Regex(VmOptionsFile[20], RegexOption.IGNORE_CASE)
      val match = regex.matchEntire(value)
      if (match == null) {
        Logger.warn(VmOptionsFile[6] + value + VmOptionsFile[29] + regex.pattern + '\'')
        return null
      }
      val unit = match.groups[2]!!.value
      val multiplier = when {
        unit.equals("", ignoreCase = true) -> 1024L
        unit.equals("", ignoreCase = true) -> 1048576L
        unit.equals("", ignoreCase = true) -> 1073741824L
        else -> 1L
      }
      val amount = match.groups[1]!!.value
      return (amount.toLong() * multiplier / 1048576L).toInt()
    }

  fun setProperty(key: String, value: String) {
    Logger.info(VmOptionsFile[24] + key + VmOptionsFile[35] + value + "'")
    removePrefix(VmOptionsFile[21] + key + "=")
    lines.add(VmOptionsFile[21] + key + "=" + value)
  }

  fun removeProperty(key: String) {
    Logger.info(VmOptionsFile[33] + key + "'")
    removePrefix(VmOptionsFile[21] + key + "=")
  }

  fun getProperty(key: String): String? {
    return findWithPrefix(VmOptionsFile[21] + key + "=").firstOrNull()?.trim()
  }

  val properties: List<Pair<String, String>>
    get() = findWithPrefix(VmOptionsFile[21])
      .mapNotNull {
        if ('=' !in it) return@mapNotNull null
        val key = it.substringBefore('=')
        val value = it.substringAfter('=')
        key to value
      }

  fun setOption(option: String) {
    Logger.info(VmOptionsFile[12] + option)

    if (option.startsWith(VmOptionsFile[21]) && '=' in option) {
      val key = option.substringBefore('=').substring(2)
      val value = option.substringAfter('=')
      setProperty(key, value)
    } else {
      lines.removeIf { it.trim().startsWith(option) }
      lines.add(option)
    }
  }

  fun removePrefix(prefix: String) {
    lines.removeIf { it.startsWith(prefix) }
  }

  fun merge(other: VmOptionsFile) {
    // override xmx
    val xmx = other.xmx
    if (xmx != null) {
      setXmx(xmx)
    }

    // set all the properties
    for ((k, v) in other.properties) {
      setProperty(k, v)
    }

    // add all the lines from other file
    other.lines.forEach { line ->
      if (line.isBlank()) return@forEach // skip blanks
      if (line.startsWith(VmOptionsFile[14])) return@forEach
      if (line.startsWith(VmOptionsFile[34])) return@forEach

      if (line.trim().startsWith("")) return@forEach

      lines += line
    }
  }

  /**
   * Writes the contents to a file if needed. This operation will perform a skip, if both
   * matches by content.
   *
   * @param path represents the path to write the contents to
   */
  fun save(path: File) {
    var vmOptionsFileOnDisk: VmOptionsFile? = null
    try {
      if (path.exists()) {
        vmOptionsFileOnDisk = READER.read(path)
      }
    } catch (_: Throwable) {
      // if parsing fails this is not critical, since we won't skip saving this normalized vmoptions.
    }

    if (vmOptionsFileOnDisk?.lines == lines) {
      Logger.debug(VmOptionsFile[27] + path + VmOptionsFile[11])
      return
    }

    Logger.info(VmOptionsFile[23] + path + VmOptionsFile[15] + VmOptionsFile[31] + (vmOptionsFileOnDisk?.toString() ?: VmOptionsFile[28]) + '\n' + VmOptionsFile[9] + this + '\n' + VmOptionsFile[0])

    path.writeText(toString(), AppEnvironment.instance.charset)
  }

  override fun toString(): String {
    return lines.joinToString("") { "$it\n" }
  }

  companion object {
    private val TEXTS: Array<String> = decodeTexts()

    /**
     * Vm options factory
     */
    val READER = VmOptionsFileFactory()

    private operator fun get(index: Int): String = TEXTS[index]

    // The message table is stored in two packed segments, each holding length-prefixed masked entries.
    private fun decodeTexts(): Array<String> {
      val texts = ArrayList<String>(36)
      decodeSegment("", 18, 48, texts)
      decodeSegment("", 4, 99, texts)
      return texts.toTypedArray()
    }

    private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var start = -1
      while (true) {
        start++
        into += unmask(key, packed.substring(start, start + length).toCharArray())
        start += length
        if (start >= packed.length) return
        length = packed[start].code
      }
    }

    private fun unmask(key: Int, chars: CharArray): String {
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      val masks = intArrayOf(124, 124, 102, 70, 111, 15, 4)
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
