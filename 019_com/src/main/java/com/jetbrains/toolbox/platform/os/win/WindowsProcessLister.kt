/*
 * Lists Windows processes lazily: each iteration asks Psapi for the current process IDs, then
 * resolves each ID's executable path only as the caller consumes items.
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

class WindowsProcessLister(private val win32Psapi: Win32Psapi = Win32Psapi.INSTANCE) : ProcessLister {
    override fun listProcesses(): Sequence<Process> = sequence {
        // Holds at most 4096 IDs; any beyond that are not listed.
        val pids = IntArray(4096)
        val bytesReturned = IntByReference()
        // Buffer size and returned size are in bytes, four per PID
        val succeeded = win32Psapi.EnumProcesses(pids, pids.size * 4, bytesReturned)
        // A failed enumeration, including the stub's, yields an empty sequence.
        if (!succeeded) {
            return@sequence
        }
        // For example, 1200 bytes returned gives 300 valid IDs.
        val count = bytesReturned.value / 4
        val pidSequence = pids.asSequence().take(count).map { Pid(it) }
        for (pid in pidSequence) {
            val executable = WindowsProcesses.getExecutablePath(pid)
            yield(Process(pid, executable))
        }
    }
}
