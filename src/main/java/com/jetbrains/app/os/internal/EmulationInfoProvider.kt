/*
 * Decides whether the process runs under CPU emulation by asking the OS through JNA. On macOS it
 * reads the sysctl.proc_translated flag, on Windows it compares the machine reported by
 * IsWow64Process2 with CpuArch.current, and on Linux it answers false. Each probe catches any
 * Throwable, logs a warning and falls back to a not-emulated answer, so callers get a Boolean and
 * never an exception. CpuArch.isUnderEmulation caches the result, so through that path the native
 * calls run once per process.
 */
package com.jetbrains.app.os.internal

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.sun.jna.Native
import com.sun.jna.platform.mac.SystemB
import com.sun.jna.platform.unix.LibCAPI
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal object EmulationInfoProvider {
    private val LOG = Logger.tag("EmulationInfoProvider")
    fun isRunningUnderEmulator(): Boolean {
        return when (Os.current) {
            Os.Mac -> isUnderRosetta()
            // matchesWindowsNativeArch is true when the JVM's architecture equals the machine's,
            // so its negation means emulated.
            Os.Windows -> !matchesWindowsNativeArch()
            Os.Linux -> false
        }
    }

    private fun isUnderRosetta(): Boolean {
        // Rosetta is macOS only
        if (Os.current != Os.Mac) return false

        try {
            val translated = IntByReference()
            // The size given is one int, so sysctl writes at most one int into translated.
            val size = LibCAPI.size_t.ByReference(SystemB.INT_SIZE.toLong())

            // sysctlbyname returns -1 on error, and then the code falls through to false.
            if (SystemB.INSTANCE.sysctlbyname(
                    "sysctl.proc_translated",
                    translated.pointer,
                    size,
                    null,
                    LibCAPI.size_t.ZERO
                ) != -1
            ) {
                // A value of 1 means the process is translated, and 0 means it runs natively.
                return translated.value == 1
            }
        } catch (t: Throwable) {
            LOG.warn("Failed to check if the process is running under Rosetta", t)
        }

        // If we failed to check the Rosetta status, assume we are not under it
        return false
    }

    private val IMAGE_FILE_MACHINE_ARM64 = WinDef.USHORT(0xAA64)
    private val IMAGE_FILE_MACHINE_AMD64 = WinDef.USHORT(0x8664)
    private val IMAGE_FILE_MACHINE_I386 = WinDef.USHORT(0x14c)

    private fun matchesWindowsNativeArch(): Boolean {
        // If we fail to retrieve the Windows process info, we rely on the fact that
        // this copy of JBR and this machine have the same architecture
        try {
            val processMachine = WinDef.USHORTByReference()
            val nativeMachine = WinDef.USHORTByReference()

            val kernel32 = Native.load(
                "Kernel32",
                Win32Kernel32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            ) ?: return false

            val process = Kernel32.INSTANCE.GetCurrentProcess()

            // If the call returns false, the method falls through to true, so no emulation is
            // reported when the query fails.
            if (kernel32.IsWow64Process2(process, processMachine, nativeMachine)) {
                // Example: an x64 JVM on an ARM64 machine reads IMAGE_FILE_MACHINE_ARM64, so
                // CpuArch.current.isArm64 is false and isRunningUnderEmulator returns true. Any
                // unlisted machine value counts as a match.
                return when (nativeMachine.value) {
                    IMAGE_FILE_MACHINE_ARM64 -> CpuArch.current.isArm64

                    IMAGE_FILE_MACHINE_AMD64,
                    IMAGE_FILE_MACHINE_I386 -> CpuArch.current.isX86_64

                    else -> true
                }
            }
        } catch (t: Throwable) {
            LOG.warn("Failed to load Kernel32.IsWow64Process2 method", t)
        }

        return true
    }

    private interface Win32Kernel32 : StdCallLibrary {
        fun IsWow64Process2(
            hProcess: WinNT.HANDLE,
            pProcessMachine: WinDef.USHORTByReference,
            pNativeMachine: WinDef.USHORTByReference
        ): Boolean
    }
}
