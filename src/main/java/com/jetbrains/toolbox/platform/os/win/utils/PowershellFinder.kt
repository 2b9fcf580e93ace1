/*
 * Finds a PowerShell executable once and shares the answer. The first getLocation call starts a
 * lazy job in the given scope, and every later call awaits the same cached result. The job first
 * tries to run powershell.exe from PATH. Only when that fails does it look for the copy under the
 * Windows directory.
 */
package com.jetbrains.toolbox.platform.os.win.utils

import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.tinylog.kotlin.Logger

class PowershellFinder(scope: CoroutineScope) {
  private val locationHolder: Deferred<String?> = scope.async(start = CoroutineStart.LAZY) {
    powershellOnPath() ?: powershellInSystem32()?.toString()
  }

  suspend fun getLocation(): String? = locationHolder.await()

  private suspend fun powershellOnPath(): String? {
    return withContext(Dispatchers.IO) {
      val checkProcess = try {
        ProcessBuilder("powershell.exe", "-Version").start()
      } catch (e: IOException) {
        Logger.debug("powershell.exe not available on PATH: ${e.message}")
        return@withContext null
      }
      // Waits at most five seconds; a timeout leaves checkResult null, so the process is killed
      // and PATH is treated as unusable.
      val checkResult = withTimeoutOrNull(5L.toDuration(DurationUnit.SECONDS)) {
        checkProcess.onExit().await()
      }

      if (checkResult != null && checkResult.exitValue() == 0) {
        "powershell.exe"
      } else {
        checkProcess.destroyForcibly()
        null
      }
    }
  }

  private fun powershellInSystem32(): Path? {
    val windowsDir = tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, fallbackEnv = "WINDIR")
      ?: return null

    // With C:\Windows this gives C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe, which
    // is returned only if the file exists.
    val powershellExe = Path.of(windowsDir)
      .resolve("System32")
      .resolve("WindowsPowerShell")
      .resolve("v1.0")
      .resolve("powershell.exe")

    return powershellExe.takeIf { Files.exists(it) }
  }

  private fun tryGetKnownFolderPath(knownFolder: Guid.GUID, fallbackEnv: String): String? =
    try {
      Shell32Util.getKnownFolderPath(knownFolder)
    } catch (e: Win32Exception) {
      Logger.debug("Failed to retrieve known folder: $knownFolder", e)
      // The fallback variable may be unset, in which case no directory, and so no System32 copy,
      // is found.
      System.getenv(fallbackEnv)
    }
}
