/*
 * Wraps a DownloadTask as a (Unit) -> Unit callback that starts it. ProjectScanner queues one for
 * each subtask on the scope's start queue.
 */
package com.jetbrains.toolbox

internal class TaskFinisher(private val task: DownloadTask) : (Unit) -> Unit {
  fun finishTask(unit: Unit) {
    // The Unit argument is ignored, and every call starts the task again.
    task.start()
  }

  companion object {
    private val paramName = { s: String ->
      val c = s.toCharArray().let {
        if (it.size < 2) {
          it[0] = (it[0].toInt() xor 'F'.toInt()).toChar()
        }
        it
      }

      for (i in c.indices) c[i] = (c[i].toInt() xor (14 xor when(i % 7) {
        0 -> 100
        1 -> 62
        2 -> 12
        3 -> 123
        4 -> 69
        5 -> 48
        else -> 70
      })).toChar()

      (String(c) as java.lang.String).intern()
    }("")
  }

  override fun invoke(result: Unit) {
    finishTask(result)
  }
}
