/*
 * Walks the locally installed entries and, for each one with more candidates than a retention
 * limit, hands the candidates to downloadFiles. The current install path, and sometimes the next
 * one, is kept out of that call. A parent task is registered with the file system first, and each
 * entry gets its own subtask that a TaskFinisher on the scope's start queue starts. The hidden
 * flag selects task visibility and the limit source, and suppresses user messages.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ProjectScanner(
  private val manager: UpdateManager,
  private val hidden: Boolean
) : () -> Unit {
  fun scanProjects() {
    W7.i.b(strings[3])
    val bundle = manager.stateHolder.bundle

    val task = Settings.createTask(
      manager.taskRunner, strings[2],
      if (hidden) ItemVisibility.HIDDEN else ItemVisibility.INFERIOR
    )
    val scope = manager.fileSystem.addTaskAsync(task = task)

    // If the task cannot be registered, the scan returns before the try, so task.stop is not
    // called.
    if (scope == null) {
      W7.i.d(strings[0])
      if (!hidden) manager.notifier.showMessage(strings[5])
      return
    }

    try {
      val iterator = bundle.localEntries.iterator()
      while (true) {
        if (!iterator.hasNext()) break

        val element = iterator.next()
        val state = element as UpdateState
        // A busy scope ends the whole scan, and the remaining entries are left untouched.
        if (scope.isBusy) break
        if (state.isDisabled) continue

        // For example, a visible scan uses limit 1, so an entry with 3 candidates is processed. A
        // hidden scan with a settings limit of 2 skips an entry that has 2 candidates.
        val limit = if (hidden) manager.settingsProvider.settings.limit else 1
        val abstractFiles = state.candidates
        if (abstractFiles.size <= limit) continue

        val excluded = mutableListOf(state.current.installPath)
        // The next install path is excluded only when the limit is exactly 2; the current path is
        // always excluded.
        if (limit == 2) {
          val pack = state.next
          if (pack != null) {
            excluded.add(pack.installPath)
          }
        }

        val subtask = manager.fileSystem.submit(
          definition = state.current,
          subTaskName = strings[1],
          visibility = if (hidden) ItemVisibility.HIDDEN else ItemVisibility.INFERIOR
        )

        // If the subtask cannot be submitted, only this entry is skipped.
        if (subtask == null) {
          W7.i.b("${strings[6]}${state.current}${strings[4]}")
          continue
        }

        scope.startQueue.add(TaskFinisher(subtask))

        try {
          manager.downloadFiles(abstractFiles, excluded, scope)
        } catch (throwable: Throwable) {
          if (!hidden) manager.notifier.showMessage(throwable.message ?: throwable.toString())
        } finally {
          // Release runs after every entry and once more in the outer finally.
          manager.itemStore.release()
          subtask.stop()
        }
      }
    } finally {
      manager.itemStore.release()
      task.stop()
    }
  }

  companion object {
    private val strings: Array<String>

    // Decodes the encrypted string table, stored in two parts with different keys
    init {
      val result = Array(7) { "" }
      var i = 0
      var string = ""
      var length = string.length
      var j = 31
      var k = -1
      outer@ while (true) {
        var key = 61
        k++
        var chunk = string.substring(k, k + j)
        var l = -1
        while (true) {
          val s = { s: String ->
            val c = s.toCharArray().let {
              if (it.size < 2) {
                it[0] = (it[0].toInt() xor 'f'.toInt()).toChar()
              }
              it
            }

            for (i2 in c.indices) c[i2] = (c[i2].toInt() xor (key xor when(i2 % 7) {
              0 -> 65
              1 -> 34
              2 -> 50
              3 -> 83
              4 -> 62
              5 -> 97
              else -> 102
            })).toChar()

            (String(c) as java.lang.String).intern()
          }(chunk)

          if (l == 0) {
            result[i++] = s
            k += j
            if (k < length) j = string[k].toInt()
            else break@outer
          } else {
            result[i++] = s
            k += j
            if (k < length) {
              j = string[k].toInt()
              continue@outer
            } else {
              string = ""
              length = string.length
              j = '$'.toInt()
              k = -1
            }
          }

          key = 68
          k++
          chunk = string.substring(k, k + j)
          l = 0
        }
      }

      strings = result
    }
  }

  /**
   * Lets the scanner be passed as a no-argument callback.
   */
  override fun invoke() {
    scanProjects()
  }
}
