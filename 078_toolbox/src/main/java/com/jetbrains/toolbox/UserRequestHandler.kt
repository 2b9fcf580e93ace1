/*
 * Handles a DownloadPhase by launching an update check, launching a task start, or scheduling the
 * next check. When updateChecker.c() and appSettings.a().r() are both true, any phase other than
 * USER_REQUEST and WINDOW_SHOWN schedules the next check and returns. For those two phases, it
 * launches UpdateCheckAction if enabledFlag.b() holds. If any check fails, or a launch happens
 * while flags() is non-null, it moves on to scan serviceInfo's local entries. There, at a resolved
 * entry, it launches StartTaskAction for the two user-facing phases or schedules the next check
 * for any other phase.
 */
package com.jetbrains.toolbox

private class UserRequestHandler(
  private val updateScheduler: UpdateScheduler
) : (DownloadPhase) -> Unit {

  override fun invoke(phase: DownloadPhase) {
    val start = ProductDescriptor.flags()

    if (updateScheduler.updateChecker.c()) {
      val updateCheckEnabled = updateScheduler.appSettings.a().r()
      if (updateCheckEnabled) {
        // Any other phase ends here with runScheduleNextCheck and never reaches the local entries.
        if (phase == DownloadPhase.USER_REQUEST || phase == DownloadPhase.WINDOW_SHOWN) {
          if (updateScheduler.enabledFlag.b()) {
            ActionLauncher.launch(UpdateCheckAction(this))

            if (start == null) {
              updateScheduler.runScheduleNextCheck()
              return
            }
          }
        } else {
          updateScheduler.runScheduleNextCheck()
          return
        }
      }
    }

    val serviceInfo = updateScheduler.serviceInfo.a()
    val localEntries = serviceInfo.localEntries
    for (itemState in localEntries) {
      if (itemState.isResolved()) {
        if (phase == DownloadPhase.USER_REQUEST || phase == DownloadPhase.WINDOW_SHOWN) {
          ActionLauncher.launch(StartTaskAction(this, serviceInfo))

          // With a non-null flags() result, the loop continues after a launch, so each further
          // resolved entry launches another StartTaskAction.
          if (start == null) {
            updateScheduler.runScheduleNextCheck()
            return
          }
        } else {
          updateScheduler.runScheduleNextCheck()
          return
        }
      }

      if (start == null) {
        break
      }
    }
  }

  companion object {
    private val paramName = decodeString(59, toXorChars(""))

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0x8).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        val key = index xor when (i % 7) {
          0 -> 31
          1 -> 55
          2 -> 123
          3 -> 80
          4 -> 107
          5 -> 123
          else -> 8
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
