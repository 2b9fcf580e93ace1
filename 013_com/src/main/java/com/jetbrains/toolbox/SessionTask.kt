/*
 * Finds a local entry for a request and, if every lookup succeeds, records and installs it. The
 * chain goes from the catalog lookup, to resolve with the update manager's owner lock, to building
 * a download request from the tool and the given task. A null at any step logs a warning and stops
 * the chain. Only the install path has a finally block that releases the owner lock and notifies
 * the task. The companion fills its message table once, when the class loads.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import org.tinylog.Za.ZVk

internal class SessionTask(private val updateManager: UpdateManager, private val request: Zga) : (EntryCatalog, DownloadTask) -> Unit {
  override fun invoke(projectEntries:EntryCatalog, task:DownloadTask) {
    run {
      this.updateManager.projectCatalog.getProjectEntries().findLocalEntry(this.request)
    }.let { entry:FileEntry? ->
      if (entry == null) {
        this.updateManager.logger.logWarning(messages[3])
        return
      } else {
        ZVk.Zd.Zd(messages[5] + entry.getTool().describe())
        // resolve is handed the owner lock, and this method releases it further down only when
        // install is reached.
        entry.resolve(false, this.updateManager.ownerLock).let { record: EntryRecord? ->
          if (record == null) {
            this.updateManager.logger.logWarning(messages[7])
          } else {
            // The lambda parameter task shadows the invoke argument: buildRequest receives the
            // caller's task, and the branches below use the value it returns.
            this.updateManager.downloader.buildRequest(entry.getTool(), task).let { task: DownloadTask? ->
              if (task == null) {
                "${messages[2]}${record.getTarget().getUpdateChannel()}${messages[6]}${BuildInfo.getLabel()}".let { msg ->
                  ZVk.Zd.Zc(msg)
                  this.updateManager.logger.logWarning(msg)
                }
              } else {
                ZVk.Zd.Za(messages[1] + record)
                // Statistics are recorded before install, so an install that fails is still
                // counted.
                this.updateManager.statistics.recordInstall(entry.getTool().getName(), record.getTarget().getBuildNumber())
                try {
                  this.updateManager.install(record, task)
                } finally {
                  this.updateManager.ownerLock.release()
                  task.notifyChanged()
                }
              }
            }
          }
        }
      }
      return
    }
  }

  companion object {
    /**
     * The first call fills the array from slot 0 and returns the next free slot, where the second
     * call goes on with a different key.
     */
    private val messages:Array<String> = Array(8) { "" }.apply {
      val count = decodeChunks("", 8, 96, this, 0)
      decodeChunks("", 2, 61, this, count)
    }

    // Splits the encoded source into length-prefixed chunks and decodes each into out.
    private fun decodeChunks(source: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        out[count++] = decode(key, prepare(source.substring(index, index + length)))
        index += length
        if (index >= source.length) return count
        // The character after each chunk holds the next chunk's length, and the next pass of the
        // loop steps past it.
        length = source[index].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A chunk of one character gets this extra XOR before the shared per-position pass.
        chars[0] = (chars[0].code xor 0x14).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        // The mask repeats every seven characters. For key 96 at position 1, each character is
        // XORed with 96 xor 80 = 48.
        val mask = when (n % 7) {
          0 -> 111
          1 -> 80
          2 -> 106
          3 -> 73
          4 -> 65
          5 -> 64
          else -> 20
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
