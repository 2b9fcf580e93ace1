/*
 * Holds the lines of a JVM options file in memory, lets callers read and edit the -Xmx heap size,
 * -D system properties and other options, and writes the lines back. Instances come from a file, a
 * string or a list. Each setter edits the one shared line list in place. applyVmOptions merges
 * another editor's options into this one, and save writes to disk only when the lines differ from
 * the file's current content.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.OS
import org.tinylog.kotlin.Logger
import java.io.File

class LegacyVmOptionsEditor private constructor (
  private val rawOptions: MutableList<String>
) {
  companion object {
    fun readVmOptions(file: File): LegacyVmOptionsEditor = fromString(file.readText(OS.systemCharset))

    fun fromString(content: String): LegacyVmOptionsEditor {
      // Blank lines are dropped here, while fromList keeps every entry exactly as given.
      return LegacyVmOptionsEditor(content.lines().filter { it.isNotBlank() }.toMutableList())
    }

    fun fromList(content: List<String>): LegacyVmOptionsEditor {
      return LegacyVmOptionsEditor(content.toMutableList())
    }
  }

  /**
   * These are trimmed copies; rawOptions keeps the original spacing, so setters trim each line
   * before matching it.
   */
  val options get() = rawOptions.map { it.trim() }
  fun getOptionsByPrefix(prefix: String) = options.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

  fun setXmx(value: String) {
    val xmx = value.trim()
    if (xmx.isEmpty()) {
      Logger.warn("Skipped setting xmx to an empty value")
      return
    }
    Logger.info("Setting xmx to $xmx")
    val prefix = "-Xmx"
    // Only the first -Xmx line is replaced; if there is none, the new option goes at the front of
    // the list.
    val index = rawOptions.indexOfFirst { it.trim().startsWith(prefix) }
    if (index >= 0) {
      rawOptions[index] = "$prefix$xmx"
    } else {
      rawOptions.add(0, "$prefix$xmx")
    }
  }

  fun getXmx(): String? {
    // Returns null when there is no -Xmx line or when there is more than one.
    return getOptionsByPrefix("-Xmx").singleOrNull()?.trim()
  }

  fun getXmxInMegaBytes(): Int? {
    val xmx = getXmx() ?: return null
    val regex = Regex("^(\\d+)(k|m|g|)$", RegexOption.IGNORE_CASE)
    val match = regex.matchEntire(xmx)?.let {
      it
    } ?: run {
      Logger.warn("Invalid xmx '$xmx', it should match '${regex.pattern}'")
      return null
    }

    // Group 2 always matches because the alternation has an empty branch; an empty suffix means
    // plain bytes with a multiplier of 1.
    val multiplierString = match.groups[2]!!.value

    val multiplier = when {
      multiplierString.equals("k", true) -> 1024
      multiplierString.equals("m", true) -> 1024 * 1024
      multiplierString.equals("g", true) -> 1024 * 1024 * 1024
      else -> 1
    }.toLong()

    // For 2g this gives 2 * 1073741824 / 1048576 = 2048; for 512k it gives 0, because the division
    // is integer division.
    return (match.groups[1]!!.value.toLong() * multiplier / (1024 * 1024)).toInt()
  }

  fun setSystemProperty(name: String, value: String) {
    Logger.info("Setting system property '$name' to '$value'")
    val idx = rawOptions.indexOfFirst { it.trim().startsWith("-D$name=") }
    if (idx < 0) {
      rawOptions.add("-D$name=$value")
    } else {
      rawOptions[idx] = "-D$name=$value"
    }
  }

  fun removeSystemProperty(name: String) {
    Logger.info("Removing system property '$name'")
    removeOptionsByPrefix("-D$name=")
  }

  fun getSystemProperty(name: String): String? {
    return getOptionsByPrefix("-D$name=").singleOrNull()?.trim()
  }

  fun getSystemProperties() = getOptionsByPrefix("-D").filter { it.contains('=') }.map {
    it.substringBefore('=') to it.substringAfter('=')
  }

  fun removeOptionsByPrefix(prefix: String) {
    rawOptions.removeIf { it.trim().startsWith(prefix) }
  }

  fun applyVmOptions(other: LegacyVmOptionsEditor) {
    other.getXmx()?.let {
      setXmx(it)
    }

    other.getSystemProperties().forEach { (k, v) -> setSystemProperty(k, v) }

    // Other options are copied unless an identical line is already present; -D, -Xmx and comment
    // lines are skipped here because they are handled above.
    other.rawOptions.forEach { option ->
      if (option.isBlank()) return@forEach
      if (option.startsWith("-D")) return@forEach
      if (option.startsWith("-Xmx")) return@forEach
      if (option.trim().startsWith("#")) return@forEach
      if (option in rawOptions) return@forEach

      // Keeps only one collector choice: an incoming -XX:+Use...GC option first removes every
      // existing one.
      if (isGCOption(option)) {
        rawOptions.removeIf { isGCOption(it) }
      }
      rawOptions.add(option)
    }
  }

  private fun isGCOption(option: String): Boolean = option.startsWith("-XX:+Use") && option.endsWith("GC")

  fun save(path: File) {
    val oldVmOptions = try {
      if (path.exists()) readVmOptions(path) else null
    } catch (e: Throwable) {
      null
    }

    // A missing or unreadable file counts as different, so the file is written.
    if (oldVmOptions != null && oldVmOptions.rawOptions == rawOptions) {
      Logger.debug("Not saving '$path' since new content is the same as on disk")
      return
    }
    val oldContent = oldVmOptions?.toString() ?: "<NO-FILE>"
    Logger.info("Updating vmoptions in '$path'. \n----- BEFORE -----\n$oldContent\n----- AFTER ------\n${this}\n----- END --------")
    path.writeText(this.toString(), OS.systemCharset)
  }

  override fun toString(): String {
    return rawOptions.joinToString("") { "$it\n" }
  }
}
