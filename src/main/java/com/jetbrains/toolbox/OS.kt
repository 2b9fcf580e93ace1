/*
 * Exposes facts about the running OS and process. Some are fixed when the object initialises, such
 * as kernel names, PID and XDG session values. Others are re-read from system properties on every
 * access, such as the kernel version and the display name. The CPU architecture, executable path
 * and charset are computed lazily, once. Linux distribution details come from `AdvancedOsInfo`,
 * and are only read after a Linux check.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.LinuxInfo
import com.jetbrains.app.os.internal.LinuxInfoProvider.LibC
import com.jetbrains.app.os.unknownLinuxDistroInfo
import com.jetbrains.toolbox.interop.Win32Nls
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.common.platform.OS as PlatformOs
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.nio.charset.Charset
import kotlin.text.Charsets
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object OS {

  val kernelName: String =
    when (PlatformOs.type) {
      PlatformOs.Type.Linux -> "Linux"
      PlatformOs.Type.Mac -> "macOS"
      PlatformOs.Type.Windows -> "Windows"
    }

  /**
   * Differs from `kernelName` only in casing, except on Mac, where both are `macOS`.
   */
  val type: String =
    when (PlatformOs.type) {
      PlatformOs.Type.Linux -> "linux"
      PlatformOs.Type.Mac -> "macOS"
      PlatformOs.Type.Windows -> "windows"
    }

  val PID: Long = ProcessHandle.current().pid()

  val cpuArch by lazy {
    when (Platform.cpuArch) {
      CpuArch.ARM64 -> "arm64"
      CpuArch.X86_64 -> "x64"
    }
  }

  val isMacArm by lazy { PlatformOs.isMac && Platform.cpuArch == CpuArch.ARM64 }

  private val isWindowsArm by lazy { PlatformOs.isWindows && Platform.cpuArch == CpuArch.ARM64 }

  val xdgCurrentDesktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
  private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: ""
  /**
   * A substring match, so any session type containing `wayland` counts.
   */
  private val isLinuxWayland = xdgSessionType.contains("wayland")

  val fullKernelVersion: String
    get() = System.getProperty("os.version") ?: "Unknown OS Version"

  val kernelVersion: BuildNumber
    get() = BuildNumber(fullKernelVersion)

  /**
   * The cast holds only on Linux. `nameAndVersion` reads this after checking `isLinux`, and `&&`
   * short-circuits on other systems.
   */
  private val linuxOsReleaseInfo get() = (AdvancedOsInfo.current as LinuxInfo).distroInfo

  val nameAndVersion: String
    get() {
      val fullVersion = "$kernelName $fullKernelVersion"
      // For example, on a known distro with id `ubuntu` and version `22.04` this gives `ubuntu
      // 22.04 (Linux <os.version>)`.
      if (PlatformOs.isLinux && linuxOsReleaseInfo != unknownLinuxDistroInfo) {
        return "${linuxOsReleaseInfo.id} ${linuxOsReleaseInfo.version} ($fullVersion)"
      }
      if (PlatformOs.isWindows) {
        return System.getProperty("os.name") ?: fullVersion
      }
      return fullVersion
    }

  val glibcVersion: BuildNumber
    get() {
      // On non-Linux systems and on any failure of the native call, the result is
      // `BuildNumber.ZERO` rather than an exception.
      if (!PlatformOs.isLinux) return BuildNumber.ZERO
      return try {
        BuildNumber(LibC.instance.gnu_get_libc_version())
      } catch (t: Throwable) {
        Logger.error(t, "Unable to get glibc version")
        BuildNumber.ZERO
      }
    }

  private val applicationExecutableProp: Path by lazy {
    when (PlatformOs.type) {
      // Resolves the `/proc/self/exe` link to the real file path.
      PlatformOs.Type.Linux -> java.nio.file.Path.of("/proc/self/exe").toRealPath().toOkioPath()
      PlatformOs.Type.Mac -> StandardPaths.applicationFile
      PlatformOs.Type.Windows -> {
        val kernel32 = Kernel32.INSTANCE
        val pid = kernel32.GetCurrentProcessId()
        // The process handle is opened with query rights, which are needed to read the image name,
        // and is closed right after the query.
        val processHandle =
          kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)

        val array = CharArray(WinDef.MAX_PATH)
        // `size` is passed in and out: the buffer length on input, the written character count on
        // output, which bounds the string built below.
        val size = IntByReference(array.size)
        kernel32.QueryFullProcessImageName(processHandle, 0, array, size)
        kernel32.CloseHandle(processHandle)

        val executable = String(array, 0, size.value)
        executable.toPath()
      }
    }
  }
  val applicationExecutable: Path
    get() = applicationExecutableProp

  // Charset of the Windows ANSI code page; the JVM default charset elsewhere
  val systemCharset: Charset by lazy {
    if (PlatformOs.isWindows) {
      val codePage: Int = Win32Nls.INSTANCE.GetACP()
      when {
        codePage == 65001 /* CP_UTF8 */ -> Charsets.UTF_8
        else -> {
          // Each prefix is joined with the code page; for code page 1252, `windows-1252` is tried
          // first. The first name that resolves wins, otherwise the JVM default charset is used.
          val prefixes = arrayOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM")
          prefixes.firstNotNullOfOrNull {
            try {
              Charset.forName(it + codePage).also { charset ->
                Logger.info("Using charset $charset for ACP $codePage")
              }
            } catch (e: Exception) {
              // A corrupted or unrecognized code page should not crash the program.
              null
            }
          } ?: Charset.defaultCharset()
        }
      }
    } else {
      Charset.defaultCharset()
    }
  }
}
