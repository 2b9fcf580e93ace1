/*
 * Holds a JVM options file as a mutable list of lines and edits it in place. The companion
 * factories build it from a file, text or a list. The setters replace the first matching line or
 * add a new one, and save writes the joined lines back only when they differ from what the file
 * already holds. applyVmOptions merges another editor into this one: first its heap size, then its
 * system properties, then any remaining plain options. Reads trim each line, while stored lines
 * keep their original whitespace.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class VmOptionsEditor private constructor(private val options: MutableList<String> = mutableListOf()) {
  companion object {
    fun readVmOptions(file: File): VmOptionsEditor = fromString(file.readText(OS.systemCharset))

    /**
     * Blank lines are dropped here, so text read back from disk never keeps empty lines, while
     * fromList keeps whatever it is given.
     */
    fun fromString(content: String): VmOptionsEditor = VmOptionsEditor(content.lines().filter { it.isNotBlank() }.toMutableList())
    fun fromList(content: List<String>): VmOptionsEditor = VmOptionsEditor(content.toMutableList())
  }

  /**
   * Returns a trimmed copy, so changing the result does not change the editor.
   */
  fun getOptions(): List<String> = options.map { it.trim() }
  fun getOptionsByPrefix(prefix: String) = getOptions().filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

  fun setXmx(value: String) {
    val memorySize = value.trim()
    if (memorySize.isEmpty()) {
      Logger.warn("")
      return
    } else {
      Logger.info("" + memorySize)
    }

    val prefix = ""
    // Only the first matching line is replaced, and when nothing matches the new value is inserted
    // at index 0.
    for ((index, line) in options.withIndex()) {
      if (line.trim().startsWith(prefix)) {
        options[index] = prefix + memorySize
        return
      }
    }
    
    options.add(0, prefix + memorySize)
  }
  
  /**
   * singleOrNull yields null when the prefix matches no line or more than one.
   */
  fun getXmx() = getOptionsByPrefix("").singleOrNull()?.trim()

  fun getXmxInMegaBytes(): Int? {
    val xmx = getXmx() ?: return null
    val re: Regex = Regex("", RegexOption.IGNORE_CASE)
    val match = re.matchEntire(xmx)
    if (match == null) {
      Logger.warn("" + xmx + "" + re.pattern + "")
      return null
    }
    val unit = match.groups[2]!!.value
    val multiplier = when {
      unit.equals("", ignoreCase = true) -> 1024L
      unit.equals("", ignoreCase = true) -> 1024L * 1024
      unit.equals("", ignoreCase = true) -> 1024L * 1024 * 1024
      else -> 1L
    }
    // For example, a number of 512 with the unit mapped to 1024*1024 gives 512*1048576/1048576 =
    // 512. Any other unit counts as bytes, and integer division truncates, so 1000 bytes gives 0.
    return ((match.groups[1]!!.value.toLong() * multiplier) / (1024L * 1024)).toInt()
  }

  fun setSystemProperty(name: String, value: String) {
    Logger.info("" + name + "" + value + "")
    // Only the first matching line is rewritten, and any later duplicates stay.
    val index: Int = options.indexOfFirst { it.trim().startsWith("" + name + "") }
    if (index < 0) {
      options.add("" + name + "" + value)
      return
    }
    options[index] = "" + name + "" + value
  }

  fun removeSystemProperty(name: String) {
    Logger.info("" + name + "")
    return removeOptionsByPrefix("" + name + "")
  }

  fun getSystemProperty(name: String) = getOptionsByPrefix("" + name + "").singleOrNull()?.trim()
  val systemProperties get() = getOptionsByPrefix("")
    .filter { it.contains('=') }
    .map { it.substringBefore('=') to it.substringAfter('=') }

  fun addOption(option: String) {
    Logger.info("" + option)
    if (option.startsWith("") && option.contains('=')) {
      val optionName = option.substringBefore('=').substring(2)
      setSystemProperty(optionName, option.substringAfter('='))
      return
    }
    // Trimmed equality removes every existing copy before appending, so the option ends up exactly
    // once, at the end.
    options.removeIf { it.trim() == option.trim() }
    options.add(option)
  }

  fun removeOption(option: String): Boolean {
    val result = options.removeIf { it.trim() == option.trim() }
    Logger.info("" + option + "" + result)
    return result
  }
  
  fun removeOptionsByPrefix(prefix: String) {
    options.removeIf { it.trim().startsWith(prefix) }
  }

  fun applyVmOptions(other: VmOptionsEditor) {
    other.getXmx()?.let {
      setXmx(it)
    }

    // Heap size and properties go through the setters first, and the loop below skips any line
    // already present verbatim.
    other.systemProperties.forEach {
      setSystemProperty(it.first, it.second)
    }

    other.options.forEach {
      val isNonPropertyOrXmxOption =
        !it.isBlank() && !it.startsWith("") &&
        !it.startsWith("") && !it.trim().startsWith("") &&
        !options.contains(it)

      if (isNonPropertyOrXmxOption) {
        if (isGCOption(it)) {
          // Each incoming GC option removes all current ones, so only the last such option from
          // the other editor survives.
          options.removeIf { option -> isGCOption(option) }
        }

        options.add(it)
      }
    }
  }

  private fun isGCOption(option: String) = option.startsWith("") && option.endsWith("")

  fun save(path: File) {
    // Any failure while reading the existing file counts as no file, which forces a write.
    val current = try {
      path.takeIf { it.exists() }?.let(Companion::readVmOptions)
    } catch (_: Throwable) {
      null
    }

    // Raw lines are compared, so a difference only in whitespace or blank lines still causes a
    // write.
    if (current != null && current.options == options) {
      Logger.debug("" + path + "")
      return
    }

    Logger.info("" + path + "" + (current?.toString() ?: "") + "" + this + "")
    path.writeText(toString(), OS.systemCharset)
  }

  /**
   * Every line gets a trailing newline, including the last.
   */
  override fun toString() = options.joinToString(separator = "") { it + "\n" }
}
