// Stand-in for the platform's Windows tools: which processes hold a file open, asked of the Windows
// Restart Manager.
package com.intellij.community.wintools

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.nio.file.Path

/** A process that holds a file open. */
class ProcessLockInfo(private val processId: Long) {
  fun pid(): Long = processId

  override fun toString(): String = "ProcessLockInfo(pid=$processId)"
}

/**
 * The processes that hold [path] (a file) open. Fails off Windows and when the Restart Manager
 * cannot be asked.
 */
fun getProcessLockedPath(path: Path): Result<List<ProcessLockInfo>> = runCatching {
  if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) {
    throw UnsupportedOperationException("Only Windows can tell which processes lock a file")
  }
  RestartManager.lockingProcesses(path.toAbsolutePath().toString()).map { ProcessLockInfo(it) }
}

private object RestartManager {
  private const val SESSION_KEY_CHARS = 33
  /** The size of one RM_PROCESS_INFO; its first DWORD is the process id. */
  private const val PROCESS_INFO_SIZE = 668L

  @Suppress("FunctionName")
  private interface Rstrtmgr : StdCallLibrary {
    fun RmStartSession(session: IntByReference, flags: Int, key: CharArray): Int
    fun RmRegisterResources(
      session: Int, fileCount: Int, files: Array<WString>,
      appCount: Int, apps: Pointer?, serviceCount: Int, services: Pointer?,
    ): Int
    fun RmGetList(session: Int, needed: IntByReference, count: IntByReference, infos: Pointer?, rebootReasons: IntByReference): Int
    fun RmEndSession(session: Int): Int
  }

  private val library: Rstrtmgr by lazy { Native.load("Rstrtmgr", Rstrtmgr::class.java, W32APIOptions.UNICODE_OPTIONS) }

  fun lockingProcesses(file: String): List<Long> {
    val session = IntByReference()
    check(library.RmStartSession(session, 0, CharArray(SESSION_KEY_CHARS)) == WinError.ERROR_SUCCESS) { "RmStartSession failed" }
    try {
      val registered = library.RmRegisterResources(session.value, 1, arrayOf(WString(file)), 0, null, 0, null)
      check(registered == WinError.ERROR_SUCCESS) { "RmRegisterResources failed: $registered" }
      val needed = IntByReference()
      val count = IntByReference(0)
      val reasons = IntByReference()
      var result = library.RmGetList(session.value, needed, count, null, reasons)
      while (result == WinError.ERROR_MORE_DATA) {
        val size = needed.value
        val buffer = Memory(PROCESS_INFO_SIZE * size)
        count.value = size
        result = library.RmGetList(session.value, needed, count, buffer, reasons)
        if (result == WinError.ERROR_SUCCESS) {
          return (0 until count.value).map { buffer.getInt(it * PROCESS_INFO_SIZE).toLong() and 0xFFFFFFFFL }
        }
      }
      check(result == WinError.ERROR_SUCCESS) { "RmGetList failed: $result" }
      return emptyList()
    } finally {
      library.RmEndSession(session.value)
    }
  }
}
