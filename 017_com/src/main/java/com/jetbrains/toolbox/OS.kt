/*
 * Reports facts about the running platform: kernel name and version, OS type, CPU architecture,
 * desktop session variables, glibc version, the executable's path and the system charset. Its
 * fixed strings come from tables that unpack and decodeString build by XOR while the object
 * initializes. Kotlin runs property initializers in declaration order, so the mask arrays and
 * tables must stay above every property that reads them. Lazy properties wait until first use, and
 * cpuArch must exist before isMacArm can compare against it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

object OS {
    /**
     * Read by systemCharset as a marker: while it is null, a failed charset lookup moves on to the
     * next candidate.
     */
    private var XmlUtilExa : String? = null

    init {
        XmlUtilExa = null
    }

    /**
     * Each mask array has seven entries, which matches the i % 7 indexing in decodeString.
     */
    private val osMasks = intArrayOf(66, 65, 114, 46, 123, 24, 91)
    private val cpuArchMasks = intArrayOf(72, 52, 50, 127, 81, 38, 111)
    private val macArmMasks = intArrayOf(22, 94, 94, 16, 56, 32, 42)
    private val charsetMasks = intArrayOf(22, 58, 27, 28, 65, 101, 45)

    // Encoded string table, unpacked when the object is initialized
    private val strings: Array<String> = Array(18) { "" }.also {
        // The first call returns the next free slot, and the second call fills the table from that
        // slot.
        val next = unpack(it, 0, "", '\u0005', 31, 0x5b, osMasks)
        unpack(it, next, "", '\u0013', 5, 0x5b, osMasks)
    }

    @JvmStatic
    fun XmlUtilExa(s: String?) {
        XmlUtilExa = s
    }

    @JvmStatic
    fun XmlUtilExa(): String? = XmlUtilExa

    /**
     * On an unsupported platform, error throws during object initialization, so the whole object
     * fails to load. By contrast, type below falls back to a string.
     */
    val kernelName: String =

        if (Platform.isLinux()) {
            strings[0]
        } else if (Platform.isMac()) {
            strings[4]
        } else if (Platform.isWindows()) {
            strings[13]
        } else {
            error(strings[6])
        }


    val kernelVersion: Version
        get() = Version(fullKernelVersion)

    /**
     * Reads the system property again on every access, and kernelVersion builds a new Version from
     * it each time.
     */
    val fullKernelVersion
        get() = System.getProperty(strings[7])

    val type: String =
        if (Platform.isLinux()) {
            strings[11]
        } else if (Platform.isMac()) {
            strings[2]
        } else if (Platform.isWindows()) {
            strings[10]
        } else {
            strings[9]
        }

    val nameAndVersion: String
        get() {
            val version = kernelName + " " + fullKernelVersion

            // The distro name and version are added only on Linux, and only when the release info
            // is not LinuxDistro.unknown.
            if (isLinux && linuxOsReleaseInfo != LinuxDistro.unknown) {
                return linuxOsReleaseInfo.name + " " + linuxOsReleaseInfo.version + strings[14] + version + ""
            }

            return version
        }

    val PID: Long = ProcessHandle.current().pid()

    private val cpuArchStrings: Array<String> = Array(2) { "" }.also {
        unpack(it, 0, "", '\u0003', 104, 0x6f, cpuArchMasks)
    }

    val cpuArch: String by lazy {
        // A Mac process that runs translated also gets the ARM entry, even though isArm64 is false
        // for it.
        if (isArm64 || (isMac && NativeInteropMacOs.processIsTranslated())) {
            cpuArchStrings[1]
        } else {
            cpuArchStrings[0]
        }
    }

    val isMac: Boolean = Platform.isMac()

    private val macArmName: String = decodeString(10, decodeChars("", 0x2a), macArmMasks)

    val isMacArm: Boolean by lazy {
        Platform.isMac() && cpuArch == macArmName
    }

    val isLinux: Boolean = Platform.isLinux()

    val isWindows: Boolean = Platform.isWindows()

    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    val xdgCurrentDesktop: String = System.getenv(strings[1]).orEmpty()

    private val xdgSessionDesktop: String = System.getenv(strings[16]).orEmpty()

    private val xdgSessionType : String = System.getenv(strings[3]).orEmpty()

    /**
     * The match is case-sensitive, and an unset variable becomes empty, which gives false.
     */
    val isLinuxWayland: Boolean = xdgSessionType.contains(strings[5], ignoreCase = false)

    @JvmField
    val LINUX: String = strings[8]

    @JvmField
    val MAC_OS: String = strings[2]

    @JvmField
    val WINDOWS: String = strings[15]

    /**
     * Off Linux, or when the native call throws, the result is Version.ZERO, and the failure is
     * logged.
     */
    val glibcVersion: Version
        get() = if (!isLinux) {
            Version.ZERO
        } else try {
            Version(LibC.INSTANCE.gnu_get_libc_version())
        } catch (t: Throwable) {
            Logger.error(t, strings[17])
            Version.ZERO
        }

    val applicationExecutable: File
        get() = if (isWindows) {
            val pid: Int = Kernel32.INSTANCE.GetCurrentProcessId()
            val p: HANDLE =
                Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
            val path = CharArray(WinDef.MAX_PATH)
            // On input this holds the buffer size; the call overwrites it with the number of chars
            // written, which bounds the String built below.
            val returnedLength = IntByReference(path.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(p, 0, path, returnedLength)
            Kernel32.INSTANCE.CloseHandle(p)
            File(String(path, 0, returnedLength.value))
        } else {
            StandardPaths.applicationFile
        }

    private val charsetStrings: Array<String> = Array(9) { "" }.also {
        val next = unpack(it, 0, "", '\n', 30, 0x2d, charsetMasks)
        unpack(it, next, "", '\b', 93, 0x2d, charsetMasks)
    }

    val systemCharset: Charset by lazy {
        val marker = XmlUtilExa()

        if (isWindows) {
            val cp = Win32Nls.INSTANCE.GetACP()
            // 65001 is the Windows UTF-8 code page, so UTF-8 is returned without trying any
            // prefixes.
            if (cp == 65001) {
                return@lazy Charsets.UTF_8
            }
            val tags = arrayOf(charsetStrings[7], charsetStrings[0], charsetStrings[6], charsetStrings[3], charsetStrings[5])
            // Each prefix is joined with the code page number, and the first charset that resolves
            // is logged and returned. A failure goes on to the next prefix only while the marker
            // is null; otherwise the loop breaks to the default.
            for (tag in tags) {
                try {
                    val lang = Charset.forName(tag + cp)
                    Logger.info("${charsetStrings[1]}$lang${charsetStrings[2]}$cp")
                    return@lazy lang
                } catch (t : Throwable) {
                    if (marker == null) {
                        continue
                    }
                }
                break
            }
            Charset.defaultCharset()
        } else {
            Charset.defaultCharset()
        }
    }

    // Reads length-prefixed encoded chunks from packed into out, returns the next free index
    private fun unpack(
        out: Array<String>,
        start: Int,
        packed: String,
        firstLength: Char,
        key: Int,
        singleMask: Int,
        masks: IntArray,
    ): Int {
        var index = start
        var length = firstLength.code
        var pos = -1
        while (true) {
            pos++
            out[index++] = decodeString(key, decodeChars(packed.substring(pos, pos + length), singleMask), masks)
            pos += length
            if (pos >= packed.length) {
                return index
            }
            length = packed[pos].code
        }
    }

    private fun decodeChars(s: String, singleMask: Int): CharArray {
        val cs = s.toCharArray()
        // A one-char input also gets XORed with singleMask before decodeString applies the
        // per-position XOR.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor singleMask).toChar()
        }
        return cs
    }

    private fun decodeString(key: Int, cs: CharArray, masks: IntArray): String {
        for (i in cs.indices) {
            // For example, with key 31 and osMasks, index 1 is XORed with 31 xor 65 = 94, and
            // index 8 reuses that same mask.
            cs[i] = (cs[i].code xor (key xor masks[i % 7])).toChar()
        }
        // Interning makes equal decoded strings share a single instance.
        return String(cs).intern()
    }

}
