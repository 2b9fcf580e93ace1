/*
 * Decides whether a writable path is held open by another process using two probes. The first is
 * an atomic move of the path onto itself. Only if that succeeds does it try an exclusive open
 * through Kernel32. A path that isn't writable is reported as unlocked.
 */
package com.jetbrains.toolbox.platform.os.win.lock

import com.jetbrains.toolbox.common.io.isWritable
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT

import java.util.concurrent.CancellationException

import okio.FileSystem
import okio.Path

class FileSystemPathLockChecker(private val fileSystem: FileSystem) : PathLockChecker {

  override suspend fun isLocked(path: Path): Boolean {
    if (!fileSystem.isWritable(path)) return false

    // Moving a path onto itself fails while another process holds it open
    val moveFailed = try {
      fileSystem.atomicMove(path, path)
      false
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops; every other failure counts as a
      // lock.
      throw e
    } catch (e: Throwable) {
      true
    }

    return moveFailed || isAlreadyOpened(path)
  }

  private fun isAlreadyOpened(path: Path): Boolean {
    // Open exclusively (no sharing); backup semantics allow opening directories too
    val handle = Kernel32.INSTANCE.CreateFile(
      path.toString(),
      WinNT.DELETE,
      0,
      null,
      WinNT.OPEN_EXISTING,
      WinNT.FILE_FLAG_BACKUP_SEMANTICS,
      null
    )

    if (WinBase.INVALID_HANDLE_VALUE == handle) {
      val err = Kernel32.INSTANCE.GetLastError()
      // Other errors, such as a missing path, mean not locked.
      return err == WinError.ERROR_SHARING_VIOLATION || err == WinError.ERROR_ACCESS_DENIED
    } else {
      Kernel32.INSTANCE.CloseHandle(handle)
      return false
    }
  }
}
