/*
 * Runs the install of one locally known item as a two-argument callback. It finds the entry for
 * the request, picks that entry's best version, attaches the given controller to the entry in the
 * task registry, and hands the version and the attached task to installVersion. If any step fails,
 * it shows a decoded message through the error reporter and stops. After the install starts,
 * toolboxState is released and the attached task is unregistered whatever the outcome.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W9

internal class InstallItemAction(
    private val manager: ToolboxManager,
    private val request: fR
) : Lambda<Unit>(2), Function2<ChangeEvent, DownloadController, Unit> {
  override fun invoke(
      event: ChangeEvent,
      controller: DownloadController
  ) {
    val entry = manager.appsState.entries.findLocalEntry(request)
    if (entry == null) {
      manager.errorReporter.showError(strings[4])
      return
    }
    W9.i.b(strings[2] + entry.current.describe())
    // Passing false is what sets this apart from ResolveItemAction, which makes the same call with
    // true.
    val version = entry.findBest(false, manager.toolboxState)
    if (version == null) {
      manager.errorReporter.showError(strings[0])
      return
    }
    val entry2 = entry.current
    val next = manager.taskRegistry.attach(entry2, controller)
    // When attach returns null, nothing is installed. The message joins the version title with
    // build info and goes both to W9.i.d and to the error reporter.
    if (next == null) {
      val message = strings[3] + version.version.title + strings[1] + BuildInfo.getInfo()
      W9.i.d(message)
      manager.errorReporter.showError(message)
      return
    }
    W9.i.a(strings[7] + version)
    // The finally block runs even when installVersion throws, so the release and the unregister
    // are never skipped once attach has succeeded.
    try {
      manager.installVersion(version, next, entry.currentRelease.label)
    } finally {
      manager.toolboxState.release()
      next.unregister()
    }
  }

  private companion object {
    // Messages are kept encrypted and decoded when the class is loaded.
    val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(8)
      // decodeSegment returns the next free slot, so the second segment's strings are written
      // right after the first segment's in the same array.
      val count = decodeSegment("", 25, 5, result, 0)
      decodeSegment("", 8, 116, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Each chunk is preceded by a char holding its length; the first length is given.
    private fun decodeSegment(
        source: String,
        firstLength: Int,
        key: Int,
        target: Array<String?>,
        start: Int
    ): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        target[count++] = decrypt(key, toChars(source.substring(index, index + length)))
        index += length
        if (index >= source.length) return count
        length = source[index].code
        index++
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xf).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 71
          1 -> 57
          2 -> 88
          3 -> 68
          4 -> 106
          5 -> 59
          else -> 15
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
