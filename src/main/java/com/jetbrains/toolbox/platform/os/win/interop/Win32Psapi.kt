/*
 * Binds the Windows Psapi library through JNA for process enumeration, falling back to a stub
 * whose enumeration always reports failure.
 */
package com.jetbrains.toolbox.platform.os.win.interop

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

import org.tinylog.kotlin.Logger

interface Win32Psapi: Library {
    fun EnumProcesses(processIds: IntArray, size: Int, bytesReturned: IntByReference): Boolean

    companion object {
        /**
         * Chosen once when the companion is initialized: the real library on Windows, and the stub
         * elsewhere or when loading throws UnsatisfiedLinkError.
         */
        val INSTANCE: Win32Psapi = if (Os.isWindows) {
            try {
                Native.load("Psapi", Win32Psapi::class.java)
            } catch (e: UnsatisfiedLinkError) {
                Logger.warn(e, "Unable to load Psapi.dll, skipping any process-related functionality")
                createStub()
            }
        } else {
            Logger.error("Should be called only on Windows")
            createStub()
        }

        /**
         * Reports failure without writing into either buffer, so WindowsProcessLister lists
         * nothing.
         */
        private fun createStub() = object : Win32Psapi {
            override fun EnumProcesses(processIds: IntArray, size: Int, bytesReturned: IntByReference): Boolean = false
        }
    }
}
