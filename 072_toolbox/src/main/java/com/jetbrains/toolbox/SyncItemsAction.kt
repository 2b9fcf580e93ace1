/*
 * Goes through every local entry of a change event and installs each one that has a best version,
 * all under one task registered for the given controller. Each such entry gets its own registry
 * task. That task is tied to the outer task through a JobReleaser and is unregistered when its
 * install ends. Cancellation of the outer task is checked before each entry. toolboxState is
 * released after every installed entry, and once more when the loop finishes, returns early or
 * throws.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W9

internal class SyncItemsAction(private val manager: ToolboxManager) : Lambda<Unit>(2),
    Function2<ChangeEvent, DownloadController, Unit> {
  override fun invoke(
      event: ChangeEvent,
      controller: DownloadController
  ) {
    // The controller is reset before it is registered. Cancellation is then checked on the object
    // that register returns, not on the controller itself.
    controller.reset()
    val taskRegistry = manager.taskRegistry
    val registeredTask = taskRegistry.register(controller)
    if (registeredTask == null) {
      W9.i.d(strings[5])
      manager.errorReporter.showError(strings[1])
      return
    }
    val task: DownloadController = registeredTask
    try {
      for (entry in event.localEntries) {
        if (task.isCancelled) {
          return
        }
        val version = entry.findBest(false, manager.toolboxState)
        // Entries with no best version are passed over without any message.
        if (version != null) {
          val registry = manager.taskRegistry
          val current = entry.current
          val next = registry.install(current, strings[2], Priority.INDETERMINATE)
          // A null from install skips only this entry; the loop continues with the next one.
          if (next == null) {
            W9.i.b(strings[6] + entry.current + strings[3])
            continue
          }
          // When this listener is invoked, it calls start on next.
          task.startListeners.add(JobReleaser(next))
          try {
            // Enabled entries go through installVersion with true, while disabled ones go through
            // performInstall with enabled set to true.
            if (entry.isEnabled) {
              manager.installVersion(version, next, entry.currentRelease.label, true)
            } else {
              manager.performInstall(entry, version, next, updating = false, enabled = true)
            }
          } finally {
            // This cleanup runs for each entry whose install task was created, even if the install
            // throws, so no per-entry task stays registered.
            manager.toolboxState.release()
            InstallCleanup.release(manager.installResources)
            next.unregister()
          }
        }
      }
    } finally {
      manager.toolboxState.release()
    }
  }

  private companion object {
    // Messages are kept encrypted and decoded when the class is loaded.
    val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(7)
      val count = decodeSegment("", 5, 82, result, 0)
      decodeSegment("", 29, 11, result, count)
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
        chars[0] = (chars[0].code xor 0x76).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 127
          1 -> 65
          2 -> 98
          3 -> 3
          4 -> 45
          5 -> 102
          else -> 118
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
