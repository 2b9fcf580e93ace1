/*
 * Gathers facts about the running operating system: display and lowercase OS names, CPU
 * architecture, process id, XDG desktop variables, the charset for native text, kernel and glibc
 * versions, and the running executable's path. Simple values are fixed when the object loads.
 * Costlier or native ones are lazy or recomputed on each call. On Linux, getNameAndVersion reads
 * linuxOsReleaseInfo from OSKt.kt, so its first call reads release files and asserts it is not on
 * the main thread.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.Win32Nls
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.common.platform.OS as CommonOS
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.nio.charset.Charset
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object OS {
    val kernelName = when (CommonOS.type) {
        CommonOS.Type.Linux -> "Linux"
        CommonOS.Type.Mac -> "macOS"
        CommonOS.Type.Windows -> "Windows"
    }

    /**
     * Lower case for Linux and Windows, but Mac stays "macOS" here just as in kernelName.
     */
    val type = when (CommonOS.type) {
        CommonOS.Type.Linux -> "linux"
        CommonOS.Type.Mac -> "macOS"
        CommonOS.Type.Windows -> "windows"
    }

    val cpuArch : String by lazy {
        when (Platform.cpuArch) {
            CpuArch.ARM64 -> "arm64"
            CpuArch.X86_64 -> "x64"
        }
    }

    /**
     * Read once when the object is initialized, so it is this JVM's own pid.
     */
    val PID = ProcessHandle.current().pid()

    val isMacArm : Boolean by lazy {
        CommonOS.isMac() && Platform.cpuArch == CpuArch.ARM64
    }

    /**
     * XDG_CURRENT_DESKTOP
     */
    val xdgCurrentDesktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""

    /**
     * XDG_SESSION_DESKTOP
     */
    private val xdgSessionDesktop = System.getenv("XDG_SESSION_DESKTOP") ?: ""

    /**
     * XDG_SESSION_TYPE
     */
    private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: ""

    /**
     * Returns whether Linux is running using wayland compositor, judged by XDG_SESSION_TYPE.
     */
    val isLinuxWayland : Boolean = xdgSessionType.contains("wayland")

    val systemCharset : Charset by lazy {
        if (CommonOS.isWindows()) {
            val acp = Win32Nls.INSTANCE.GetACP()
            if (acp == 65001) {
                // code page 65001 is UTF-8
                return@lazy Charsets.UTF_8
            } else {
                // Tries each charset-name prefix in turn with the active code page number
                // appended, and the first name Charset.forName accepts wins; for example, 1252
                // gives "windows-1252" on the first try. Lookup failures are swallowed so that the
                // next prefix is tried.
                arrayOf( "windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM" ).forEach { prefix ->
                    try {
                        return@lazy Charset.forName(prefix + acp).also { charset ->
                            Logger.info("Using charset $charset for ACP $acp")
                        }
                    } catch (t: Throwable) {
                    }
                }
                // fall back to default java charset itself
                return@lazy Charset.defaultCharset()
            }
        } else {
            // on other platforms rely on default setting:
            return@lazy Charset.defaultCharset()
        }
    }

    val fullKernelVersion: String
        get() = System.getProperty("os.version") ?: "Unknown OS Version"

    fun getKernelVersion() = BuildNumber(fullKernelVersion)

    fun getNameAndVersion(): String {
        val baseVersionString = "$kernelName ${fullKernelVersion}"
        // Linux with a recognized distribution wraps the kernel string in the distro name and
        // version, other non-Windows systems get only the kernel string, and Windows prefers the
        // os.name property.
        if (CommonOS.isLinux() && linuxOsReleaseInfo != unknownLinuxDistro) {
            // returns something like 'Ubuntu 19.04 (Linux 5.0.0-29-generic)'
            return "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version} ($baseVersionString)"
        }
        else if (!CommonOS.isWindows())
            return baseVersionString

        return System.getProperty("os.name") ?: baseVersionString
    }

    /**
     * Only Linux asks the native C library. Any Throwable there, such as a missing symbol, is
     * logged and gives BuildNumber.ZERO, as other systems get.
     */
    fun getGlibcVersion() = if (CommonOS.isLinux()) try {
        BuildNumber(LibC.INSTANCE.gnu_get_libc_version())
    } catch (referenceError: Throwable) {
        Logger.error(referenceError, "Unable to get glibc version")
        BuildNumber.ZERO
    } else BuildNumber.ZERO

    /**
     * @return current full path to the Toolbox executable
     * Windows: QueryFullProcessImageName
     */
    fun getApplicationExecutable(os: CommonOS.Type = CommonOS.type): Path {
        return if (os == CommonOS.Type.Windows) {
            val pid: Int = Kernel32.INSTANCE.GetCurrentProcessId()
            val h: WinNT.HANDLE = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)

            val imageFullPath = CharArray(WinDef.MAX_PATH)
            // nSize goes in as the buffer capacity in characters and comes back as the count
            // written, which bounds the String built below.
            var nSize = IntByReference(imageFullPath.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(h, /* flags */ 0, imageFullPath, nSize)
            Kernel32.INSTANCE.CloseHandle(h)

            String(imageFullPath, 0, nSize.value).toPath()
        } else {
            StandardPaths.getApplicationFile()
        }
    }
}
