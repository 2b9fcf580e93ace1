package com.jetbrains.toolbox.platform.os.mac

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.platform.os.mac.interop.LibProc
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.model.Process
import okio.Path.Companion.toPath
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Lists processes on macOS using `libproc`.
 */
internal class MacProcessLister(
  private val libProc: LibProc = LibProc.INSTANCE,
) : ProcessLister {

  /**
   * Lists all processes using the `libproc` functions.
   *
   * @return a sequence of [Process] instances
   */
  override fun listProcesses(): Sequence<Process> =
    sequence {
      // Fetch up to 4096 PIDs (type 1 = PROC_ALL_PIDS); the result is the number of bytes filled.
      val pids = IntArray(4096)
      // The sequence is lazy, so nothing is queried until iteration, and each iteration re-lists.
      // More than 4096 PIDs are cut off. The result is in bytes, e.g. 400 gives 100 PIDs.
      val bytes = libProc.proc_listpids(1, 0, pids, pids.size * Int.SIZE_BYTES)
      val count = bytes / Int.SIZE_BYTES
      // One buffer is reused for every PID; each String copies its bytes out before the next call.
      val pathBuffer = ByteArray(1024)

      for (pid in pids.asSequence().take(count)) {
        val len = libProc.proc_pidpath(pid, pathBuffer, pathBuffer.size)
        // A zero length gives a null path, not an empty one.
        val pathString = String(pathBuffer, 0, len, Charsets.UTF_8).nullIfEmpty
        val path = pathString?.toPath()

        yield(Process(Pid(pid), path?.toNioPath()))
      }
    }
}
