/*
 * When invoked, collects the installed tools whose platforms match the current one and logs how
 * many were found. For each match it runs the download service's artifact fix under the tool's own
 * hidden task, while a visible parent task counts the progress. If one tool fails, the error is
 * logged and the remaining tools still run. The log and task texts come from a string table
 * decoded once, when the class loads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.Za.ZVk

class UpdateScanner(val registrar: ListenerRegistrar) : () -> Unit, Lambda<Unit>(0) {

  override fun invoke() = notifyUpdates()

  /**
   * Hands every installed tool that matches the current platform to the download service,
   * tracking the overall progress and one hidden task per tool.
   */
  fun notifyUpdates() {
    val toolManager = this.registrar.toolManager
    // filter returns a new list, so the count and the loop below both work on the same set of
    // matches.
    val updates = toolManager.downloadService.installed
        .filter { ToolManager.matches(it.info.platforms) }

    // The count is appended to the decoded text; with 3 matches, "3" is added at the end.
    ZVk.Zd.Zd(strings[2] + updates.size)

    // With no matches, no task is created and nothing more happens after the log line.
    if (updates.isNotEmpty()) {
      val patchManager = toolManager.downloadService
      val task = toolManager.taskRunner.createTask(strings[1], DownloadStatus.NORMAL)
      // The parent task is given the match count up front, and each pass adds 1 through
      // addDownloaded; with 4 tools, both numbers end at 4.
      task.addProgress(updates.size)
      for (tool in updates) {
        val toolTask = toolManager.taskRunner.createTask(tool.info.counter, DownloadStatus.HIDDEN)
        // Catching Throwable means errors as well as exceptions from one tool are logged with its
        // description, and the loop moves on to the next tool.
        try {
          patchManager.fetchAndApplyArtifactFix(tool, toolTask)
        } catch (e: Throwable) {
          ZVk.Zd.Zb(e, strings[0] + tool.describe())
        }
        // The tool's task is notified whether the fix finished or threw, and the parent then
        // counts that tool as done.
        toolTask.notifyChanged()
        task.addDownloaded(1L)
      }
      // The parent task is notified only once, after every tool has been handled.
      task.notifyChanged()
    }
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(3)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '\u001c'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(63, toChars(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset]
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 93
          1 -> 108
          2 -> 11
          3 -> 61
          4 -> 36
          5 -> 47
          else -> 99
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
