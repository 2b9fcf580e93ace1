/*
 * Lazily lists Linux processes by scanning the numeric entries under /proc and canonicalizing each
 * one's exe link to the executable's real path. Entries with a missing or unreadable link are
 * skipped silently, and other exceptions are logged and skipped.
 */
package com.jetbrains.toolbox.platform.os.linux

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.model.Process
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class LinuxProcessLister(private val fileSystem: FileSystem) : ProcessLister {

    override fun listProcesses(): Sequence<Process> = sequence {
        // If /proc is missing or cannot be listed, the sequence is empty rather than an error.
        val proc = fileSystem.listOrNull("/proc".toPath()) ?: emptyList()
        for (procPid in proc) {
            // Non-numeric entries such as self are not process directories.
            val pid = procPid.name.toLongOrNull() ?: continue
            try {
                yield(Process(Pid(pid), fileSystem.canonicalize(procPid / "exe").toNioPath()))
            } catch (_: FileNotFoundException) {
                // Executable link not found - skip this entry
            } catch (_: AccessDeniedException) {
                // Executable link not readable - skip this entry
            } catch (e: Exception) {
                Logger.warn(e)
            }
        }
    }
}
