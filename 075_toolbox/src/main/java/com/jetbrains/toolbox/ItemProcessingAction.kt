/*
 * Runs the downloader's missing entries whose source name is in ToolboxUpdater.instance, one by
 * one, under a NORMAL parent task. After passing the count to W7.i.b, it opens the parent only if
 * entries remain. For each entry it opens a HIDDEN task named by the source id, calls runTool,
 * stops that task and advances the parent by one. The parent is stopped after the loop.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ItemProcessingAction(private val action: ScheduleAction) : () -> Unit {
  override fun invoke() {
    processItems()
  }

  private fun processItems() {
    val missing = ToolboxUpdater.getDownloader(action.updater).missingEntries.filter { i -> i.source.name in ToolboxUpdater.instance }

    W7.i.b(strings[1] + missing.size)

    if (missing.isNotEmpty()) {
      val task = ToolboxUpdater.getTaskRunner(action.updater).newTask(strings[0], TaskType.NORMAL)

      // The total is added up front so each addBytesCapped(1) below adds one step; with three
      // entries, three steps reach the total.
      task.addBytes(missing.size)

      missing.forEach { item ->
        val itemTask = ToolboxUpdater.getTaskRunner(action.updater).newTask(item.source.id, TaskType.HIDDEN)

        // A Throwable from one entry goes to W7.i.b with its display name, so later entries still
        // run and this entry's task is still stopped.
        try {
          ToolboxUpdater.getDownloader(action.updater).runTool(item, itemTask)
        } catch (e: Throwable) {
          W7.i.b(e, strings[2] + item.displayName)
        }

        itemTask.stop()

        task.addBytesCapped(1)
      }

      task.stop()
    }
  }

  companion object {
    private val strings: Array<String>

    // The constants are packed as length-prefixed chunks and stored XOR-masked.
    init {
      val result = Array(3) { "" }
      var index = 0
      val packed = ""
      val length = packed.length
      var chunk = '\u001e'.code
      var offset = -1
      while (true) {
        offset++
        result[index++] = decodeString(73, xorChars(packed.substring(offset, offset + chunk)))
        offset += chunk
        if (offset >= length) break
        chunk = packed[offset].code
      }
      strings = result
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 68
          1 -> 58
          2 -> 81
          3 -> 32
          4 -> 118
          5 -> 105
          else -> 36
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
