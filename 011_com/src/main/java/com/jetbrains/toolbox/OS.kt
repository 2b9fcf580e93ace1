/*
 * Gathers facts about the host system and the running process in one singleton: OS display names,
 * process id, CPU architecture, desktop session variables, the charset of the Windows ANSI code
 * page, kernel and glibc versions, and the path of the running executable. Values that need native
 * calls or platform queries are lazy and are computed on first use, while the rest are set when
 * the object initialises. Platform-specific queries are guarded by CommonOS checks and fall back
 * to defaults elsewhere.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS as CommonOS
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.Win32Nls
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.nio.charset.Charset
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object OS {
    /**
     * Display form of the OS name, while type below gives the lowercase form except for "macOS".
     */
    val kernelName: String = when (CommonOS.getType()) {
        CommonOS.Type.Linux -> "Linux"
        CommonOS.Type.Mac -> "macOS"
        CommonOS.Type.Windows -> "Windows"
    }

    val type = when (CommonOS.getType()) {
        CommonOS.Type.Linux -> "linux"
        CommonOS.Type.Mac -> "macOS"
        CommonOS.Type.Windows -> "windows"
    }

    val PID = ProcessHandle.current().pid()

    val cpuArch by lazy {
        when (Platform.getCpuArch()) {
            CpuArch.ARM64 -> "arm64"
            CpuArch.X86_64 -> "x64"
        }
    }

    val isMacArm by lazy {
        CommonOS.isMac && Platform.getCpuArch() == CpuArch.ARM64
    }

    /**
     * An unset variable becomes an empty string, so callers can test contents without null checks.
     */
    val xdgCurrentDesktop = System.getenv("XDG_CURRENT_DESKTOP") ?: "";

    private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: "";

    /**
     * Substring match, so any XDG_SESSION_TYPE containing "wayland" counts and an unset variable
     * gives false.
     */
    val isLinuxWayland = xdgSessionType.contains("wayland")

    val systemCharset by lazy {
        if (CommonOS.isWindows) {
            val acp = Win32Nls.INSTANCE.GetACP()
            when (acp) {
                // Code page 65001 is UTF-8.
                65001 -> Charsets.UTF_8
                else -> {
                    // Prefixes are tried in order with the code page number appended, e.g. ACP
                    // 1252 tries "windows-1252" first; names the JVM rejects throw and are
                    // skipped, and the JVM default charset is used when none of them resolves.
                    listOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM")
                        .firstNotNullOfOrNull { prefix ->
                            try {
                                Charset.forName(prefix + acp).apply {
                                    Logger.info("Using charset $this for ACP $acp")
                                }
                            } catch (_: Exception) {
                                null
                            }
                        } ?: Charset.defaultCharset()
                }
            }
        } else {
            Charset.defaultCharset()
        }
    }

    fun getFullKernelVersion(): String = System.getProperty("os.version") ?: "Unknown OS Version"

    fun getKernelVersion(): BuildNumber = BuildNumber(getFullKernelVersion())

    fun getNameAndVersion(): String {
        val details = "$kernelName ${getFullKernelVersion()}"
        // Reading linuxOsReleaseInfo may read release files on first use, so this is unsuitable
        // for the main thread on Linux; a detected distro gives output like "ubuntu 22.04 (Linux
        // <kernel>)".
        if (CommonOS.isLinux && linuxOsReleaseInfo != unknownLinuxDistro) return "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version} ($details)"
        if (CommonOS.isWindows) return System.getProperty("os.name") ?: details
        return details
    }


    /**
     * Returns BuildNumber.ZERO off Linux or when the native libc call throws, so callers should
     * treat zero as unknown.
     */
    fun getGlibcVersion(): BuildNumber {
        return if (CommonOS.isLinux) {
            try {
                BuildNumber(LibC.INSTANCE.gnu_get_libc_version())
            } catch (t: Throwable) {
                Logger.error(t, "Unable to get glibc version")
                BuildNumber.ZERO
            }
        } else {
            BuildNumber.ZERO
        }
    }

    fun getApplicationExecutable(os: CommonOS.Type = CommonOS.getType()): Path {
        when (os) {
            CommonOS.Type.Windows -> {
                // The handle is opened for the current process and closed straight after the
                // query; size holds the buffer capacity on input and the written length on output,
                // so the string is cut to it.
                val pid = Kernel32.INSTANCE.GetCurrentProcessId()
                val h = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
                val path = CharArray(WinDef.MAX_PATH)
                val size = IntByReference(path.size)
                Kernel32.INSTANCE.QueryFullProcessImageName(h, 0, path, size)
                Kernel32.INSTANCE.CloseHandle(h)
                val executable = String(path, 0, size.value)
                return executable.toPath()
            }
            else -> return StandardPaths.getApplicationFile()
        }
    }
}
