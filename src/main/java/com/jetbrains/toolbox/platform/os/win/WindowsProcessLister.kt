/*
 * Lists running Windows processes by filling a fixed pid buffer through Win32Psapi and pairing
 * each reported pid with the executable path WindowsProcesses finds for it. The work runs lazily,
 * and runs again on each iteration of the returned sequence.
 */
package com.jetbrains.toolbox.platform.os.win

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.model.Process
import com.jetbrains.toolbox.platform.os.win.interop.Win32Psapi
import com.jetbrains.toolbox.platform.os.win.utils.WindowsProcesses
import com.sun.jna.ptr.IntByReference

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

class WindowsProcessLister(
  private val win32Psapi: Win32Psapi = Win32Psapi.INSTANCE
) : ProcessLister {
  override fun listProcesses(): Sequence<Process> = sequence {
    val pids = IntArray(WIN_MAX_PROCESSES_TO_LIST)
    val bytesReturned = IntByReference()
    // A failed call, including the stub's, yields an empty sequence.
    if (!win32Psapi.EnumProcesses(pids, pids.size * Int.SIZE_BYTES, bytesReturned)) return@sequence
    // The reply is a byte count: 800 bytes means 200 pids, and at most 4096 fit.
    val count = bytesReturned.value / Int.SIZE_BYTES

    pids
      .asSequence()
      .take(count)
      .map { Pid(it) }
      .forEach { pid ->
        val executable = WindowsProcesses.getExecutablePath(pid)
        yield(
          Process(
            pid = pid,
            executablePath = executable?.toNioPath(),
          )
        )
      }
  }

  private companion object {
    const val WIN_MAX_PROCESSES_TO_LIST = 4 * 1024
  }
}
