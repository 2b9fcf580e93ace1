/*
 * Exposes psapi's EnumProcesses through JNA as one shared INSTANCE, which is chosen once when the
 * companion is initialized. Off Windows, or when the library fails to load, INSTANCE is a stub
 * whose EnumProcesses returns false without touching its arguments, so callers see a failed call
 * instead of an error.
 */
package com.jetbrains.toolbox.platform.os.win.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

import org.tinylog.kotlin.Logger

@Suppress("FunctionName")
interface Win32Psapi : Library {
  fun EnumProcesses(
    pids: IntArray,
    pidsBytes: Int,
    bytesReturned: IntByReference,
  ): Boolean

  companion object {
    val INSTANCE: Win32Psapi = when {
      !Os.isWindows() -> run {
        Logger.error("Should be called only on Windows")
        createStub()
      }
      else -> try {
        Native.load("Psapi", Win32Psapi::class.java)
      } catch (e: UnsatisfiedLinkError) {
        Logger.warn(e, "Unable to load Psapi.dll, skipping any process-related functionality")
        createStub()
      }
    }

    private fun createStub(): Win32Psapi {
      return object : Win32Psapi {
        override fun EnumProcesses(
          pids: IntArray,
          pidsBytes: Int,
          bytesReturned: IntByReference,
        ): Boolean = false
      }
    }
  }
}
