package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * A wrapper over an environmental config file.
 * Tries to preserve comments and other user-defined options.
 */
class ConfigFile private constructor(
  private val lines: MutableList<String>
) {
  companion object {
    private val strings: Array<String> = decodeStrings()

    fun load(path: File): ConfigFile = ConfigFile(path.readLines(FileEncoding.charset()).toMutableList())

    // Entries are stored as length-prefixed chunks in two blocks, each block decoded with its own key.
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(36)
      var count = 0

      var data = ""
      var length = data.length
      var chunkLength = '\u0014'.code
      var index = -1
      while (true) {
        index++
        result[count++] = decode(117, toMaskedChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= length) break
        chunkLength = data[index].code
      }

      data = ""
      length = data.length
      chunkLength = '\u0019'.code
      index = -1
      while (true) {
        index++
        result[count++] = decode(12, toMaskedChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= length) break
        chunkLength = data[index].code
      }

      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toMaskedChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 75
          1 -> 25
          2 -> 17
          3 -> 121
          4 -> 25
          5 -> 94
          else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun valuesWithPrefix(prefix: String): List<String> =
    lines.map(String::trim).filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

  /**
   * Locates the main argument at the beginning of the file.
   * Replaces it if it exists and adds to the top otherwise.
   */
  fun setPrimary(value: String) {
    val adjusted = value.trim()
    if (adjusted.isEmpty()) {
      Logger.b(strings[26])
      return
    }
    Logger.info(strings[21] + adjusted)

    val prefix = strings[11]
    for ((i, line) in lines.withIndex()) {
      if (line.trim().startsWith(prefix)) {
        lines[i] = prefix + adjusted
        return
      }
    }
    lines.add(0, prefix + adjusted)
  }

  fun getPrimary(): String? = valuesWithPrefix(strings[11]).firstOrNull()?.trim()

  /**
   * Parses the primary value as a size with an optional unit and returns it in megabytes.
   */
  fun getMemoryMegabytes(): Int? {
    val spec = getPrimary() ?: return null
    val regex = Regex(strings[28], RegexOption.IGNORE_CASE)
    val result = regex.find(spec)
    if (result == null) {
      Logger.b(strings[10] + spec + strings[0] + regex.pattern + '\'')
      return null
    }

    val suffixPower = result.groups[2]!!.value.run {
      when {
        equals("", true) -> 1024L
        equals("", true) -> 1048576L
        equals("", true) -> 1073741824L
        else -> 1L
      }
    }

    val value = result.groups[1]!!.value.toLong()
    return (value * suffixPower / 1048576L).toInt()
  }

  /**
   * Adds a new key=value argument, replacing a previous one with the same key
   */
  fun put(name: String, value: String) {
    Logger.info(strings[34] + name + strings[2] + value + '\'')
    removeWithPrefix(strings[22] + name + '=')
    lines.add(strings[22] + name + '=' + value)
  }

  /**
   * Removes the key=value argument with the given key
   */
  fun remove(name: String) {
    Logger.info(strings[33] + name + '\'')
    removeWithPrefix(strings[22] + name + '=')
  }

  /**
   * Returns the value of the first matching argument with the given key
   */
  operator fun get(name: String): String? =
    valuesWithPrefix(strings[9] + name + '=').firstOrNull()?.trim()

  fun getEntries(): List<Pair<String, String>> =
    valuesWithPrefix(strings[22])
      .filter { it.contains('=') }
      .map { it.substringBefore('=') to it.substringAfter('=') }

  /**
   * Adds the option, replacing an equal one if the user already defined it
   */
  fun addOption(option: String) {
    Logger.info(strings[20] + option)
    if (option.startsWith(strings[22]) && option.contains('=')) {
      val key = option.substringBefore('=').substring(2)
      val value = option.substringAfter('=')
      put(key, value)
    } else {
      lines.removeIf { it == option }
      lines.add(option)
    }
  }

  fun removeWithPrefix(prefix: String) {
    lines.removeIf { it.startsWith(prefix) }
  }

  fun mergeFrom(other: ConfigFile) {
    other.getPrimary()?.let(this::setPrimary)
    other.getEntries().forEach { (key, value) ->
      put(key, value)
    }
    other.lines.forEach { line ->
      if (line.isNotBlank()) {
        if (line.startsWith(strings[22]) || line.startsWith(strings[24])) {
          return@forEach
        }
        val prefix = ""
        if (line.trim().startsWith(prefix)) {
          return@forEach
        }
        lines.add(line)
        return@forEach
      }
    }
  }

  fun save(path: File) {
    val current = try {
      if (path.exists()) load(path) else null
    } catch (ex: Throwable) {
      null
    }
    if (current != null && current.lines == lines) {
      Logger.a(strings[8] + path + strings[18])
      return
    }
    Logger.info("${strings[6]}$path${strings[13]}${strings[25]}${current ?: strings[23]}\n${strings[12]}$this\n${strings[29]}")
    path.writeText(toString(), FileEncoding.charset())
  }

  override fun toString(): String = lines.joinToString(separator = "", transform = { it + "\n" })
}
