package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * The lines of an options file, kept in the order they were read.
 */
class OptionsFile private constructor(private val lines: MutableList<String>) {

  fun linesWithPrefix(prefix: String): List<String> {
    return lines.map { it.trim() }.filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }
  }

  fun setMarkerLine(value: String) {
    val v = value.trim()
    if (v.isEmpty()) {
      Logger.b(STRINGS[15])
      return
    }
    Logger.info(STRINGS[5] + v)
    val markerPrefix = STRINGS[10]
    val idx = lines.indexOfFirst { it.trim().startsWith(markerPrefix) }
    if (idx >= 0) lines[idx] = markerPrefix + v else lines.add(0, markerPrefix + v)
  }

  val headerValue: String? get() = linesWithPrefix(STRINGS[8]).firstOrNull()?.trim()

  /** Parses the header value into a size in MiB. */
  fun getSizeInMb(): Int? {
    val hv = headerValue ?: return null
    val numberAndUnit = Regex(STRINGS[33], RegexOption.IGNORE_CASE)
    val m = numberAndUnit.matchEntire(hv) ?: run {
      Logger.b(STRINGS[2] + hv + STRINGS[28] + numberAndUnit.pattern + '\'')
      return null
    }
    val unit = m.groups[2]!!.value
    val mi = when {
      unit.equals("", ignoreCase = true) -> 1024L
      unit.equals("", ignoreCase = true) -> 1024L * 1024L
      unit.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
      else -> 1L
    }
    val n = m.groups[1]!!.value
    return (n.toLong() * mi / (1024L * 1024L)).toInt()
  }

  /** Puts or replaces a property entry. */
  fun setProperty(name: String, value: String) {
    Logger.info(STRINGS[17] + name + STRINGS[20] + value + '\'')
    removeByPrefix(STRINGS[26] + name + '=')
    lines.add(STRINGS[26] + name + '=' + value)
  }

  /** Removes a property entry. */
  fun removeProperty(name: String) {
    Logger.info(STRINGS[12] + name + '\'')
    removeByPrefix(STRINGS[26] + name + '=')
  }

  /** Gets the value of a property entry if present. */
  fun getProperty(name: String): String? {
    return linesWithPrefix(STRINGS[7] + name + '=').firstOrNull()?.trim()
  }

  /** List of `(name, value)` for all property entries. */
  fun getProperties(): List<Pair<String, String>> {
    return linesWithPrefix(STRINGS[26])
      .filter { it.contains('=') }
      .map { val n = it.substringBefore('='); val v = it.substringAfter('='); (n to v) }
  }

  /** Adds the option as a line of its own; property entries go through [setProperty]. */
  fun addOption(option: String) {
    Logger.info(STRINGS[11] + option)
    if (option.startsWith(STRINGS[26]) && option.contains('=')) {
      val name = option.substringBefore('=').substring(2)
      val value = option.substringAfter('=')
      setProperty(name, value)
      return
    }
    lines.removeIf { it == option }
    lines.add(option)
  }

  fun removeByPrefix(prefix: String) {
    lines.removeIf { it.contains(prefix) }
  }

  /**
   * Merges the header, the properties and the remaining lines of [other] into this file.
   */
  fun mergeFrom(other: OptionsFile) {
    // If other has a header, override my header
    other.headerValue?.let { setMarkerLine(it) }
    // Copy every property
    for (pair in other.getProperties()) setProperty(pair.first, pair.second)
    // All other lines not starting with the known prefixes and not blank: merge into mine
    for (line in other.lines) {
      when {
        line.isBlank() -> {}
        line.startsWith(STRINGS[26])    -> {}
        line.startsWith(STRINGS[8])       -> {}  // already handled header
        line.trim().startsWith("")   -> {}
        else -> lines.add(line)
      }
    }
  }

  /**
   * Writes the lines to [path] unless the file already holds them.
   */
  fun saveToFile(path: File) {
    // Read the current file to skip writing when nothing changed
    val before = try {
      if (path.exists()) parseFile(path) else null
    } catch (t: Throwable) { null }
    if (before != null && before.lines == lines) {
      Logger.a(STRINGS[19] + path + STRINGS[24])
      return
    }
    Logger.info(
      STRINGS[22] + path + STRINGS[0] + STRINGS[35] + (before?.toString() ?: STRINGS[6]) + '\n' +
      STRINGS[31] + this + '\n' + STRINGS[1]
    )
    path.writeText(toString(), FileEncoding.current.charset())
  }

  override fun toString(): String = lines.joinToString("", transform = { it + '\n' })

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    fun parseFile(path: File): OptionsFile = parseText(path.readText(FileEncoding.current.charset()))
    fun parseLines(list: List<String>): OptionsFile = OptionsFile(list.toMutableList())
    fun parseText(text: String): OptionsFile = OptionsFile(text.lines().filter { it.isNotBlank() }.toMutableList())

    private fun decodeStrings(): Array<String> {
      val out = Array(36) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var size = '\u0004'.code
      var pos = -1
      var seed = 6
      var lastPart = false
      while (true) {
        pos++
        out[count++] = decode(seed, prepare(data.substring(pos, pos + size)))
        pos += size
        if (pos < length) {
          // the next entry's length is stored in front of it
          size = data[pos].code
          continue
        }
        if (lastPart) return out
        data = ""
        length = data.length
        size = '8'.code
        pos = -1
        seed = 123
        lastPart = true
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7b).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 102
          1 -> 25
          2 -> 93
          3 -> 119
          4 -> 28
          5 -> 81
          else -> 123
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
