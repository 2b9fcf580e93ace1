package com.jetbrains.toolbox.platform.os.systemInfo.internal

import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.sun.jna.Native
import com.sun.jna.platform.mac.SystemB
import com.sun.jna.platform.unix.LibCAPI
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import org.tinylog.kotlin.Logger

/**
 * Probes whether this JVM runs emulated, using native calls per platform; any native failure is
 * logged and treated as "not emulated".
 */
internal object EmulationInfoProvider {

  /**
   * Returns true if the current process is running:
   * - under emulation (e.g., Rosetta on macOS or WOW64 on Windows)
   * - under an incompatible native arch than the current JVM (e.g., ARM64 JVM can run on X86_64 platform)
   */
  val isRunningUnderEmulator: Boolean
    get() = when (Os.current) {
      Os.Mac -> isUnderRosetta
      Os.Windows -> !matchesWindowsNativeArch
      // Linux is never reported as emulated.
      Os.Linux -> false // TODO check when ARM is running X86_64 JVM, and vice versa
    }

  private val isUnderRosetta: Boolean
    get() {
      if (Os.current == Os.Mac) {
        try {
          // NOTE not sure what to do if this check fails, so not assuming that the process is running under Rosetta
          val translated = IntByReference()
          // In/out size: starts at the int buffer size and is set by sysctlbyname to the bytes
          // written.
          val translatedSize = LibCAPI.size_t.ByReference(SystemB.INT_SIZE.toLong())
          val res = SystemB.INSTANCE.sysctlbyname(
            "sysctl.proc_translated",
            translated.pointer,
            translatedSize,
            null,
            LibCAPI.size_t.ZERO
          )
          // A value of 1 means the process is translated; on -1 the key could not be read and this
          // falls through to false.
          if (res != -1) return translated.value == 1
        }
        catch (t: Throwable) {
          Logger.error(t, "Failed to check if the process is running under Rosetta")
        }
      }
      return false
    }

  /**
   * Machine types compared against the native machine reported by IsWow64Process2.
   */
  private val IMAGE_FILE_MACHINE_ARM64 = WinDef.USHORT(0xAA64L) // 43620
  private val IMAGE_FILE_MACHINE_AMD64 = WinDef.USHORT(0x8664L) // 34404
  private val IMAGE_FILE_MACHINE_I386 = WinDef.USHORT(0x014CL)  // 332

  /**
   * Returns true if the current process's underlying native arch matches the current JVM's
   */
  private val matchesWindowsNativeArch: Boolean
    get() {
      try {
        val processMachine = WinDef.USHORTByReference()
        val nativeMachine = WinDef.USHORTByReference()
        val win32Kernel32 = Native.load(
          "Kernel32",
          Win32Kernel32::class.java,
          W32APIOptions.UNICODE_OPTIONS
        ) ?: return false
        val hProcess: WinNT.HANDLE = Kernel32.INSTANCE.GetCurrentProcess()
        if (win32Kernel32.IsWow64Process2(hProcess, processMachine, nativeMachine)) {
          val arch = nativeMachine.value
          if (arch == IMAGE_FILE_MACHINE_ARM64) return CpuArch.current == CpuArch.ARM64
          // A native I386 machine is also treated as matching an X86_64 JVM.
          if (arch == IMAGE_FILE_MACHINE_AMD64 || arch == IMAGE_FILE_MACHINE_I386) return CpuArch.current == CpuArch.X86_64
        }
      }
      catch (t: Throwable) {
        // Load or call failures land here and fall through to true, so they never report
        // emulation.
        Logger.error(t, "Failed to load Kernel32.IsWow64Process2 method")
      }
      // NOTE: otherwise we must assume, that the process is not running under emulation
      return true
    }

  private interface Win32Kernel32 : StdCallLibrary {
    fun IsWow64Process2(
      hProcess: WinNT.HANDLE,
      pProcessMachine: WinDef.USHORTByReference,
      pNativeMachine: WinDef.USHORTByReference,
    ): Boolean
  }
}
