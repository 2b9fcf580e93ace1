/*
 * Wraps the Windows calls the app needs. It launches files through the shell and builds quoted
 * command lines, reads the user's environment block, and keeps Start-menu shortcut files up to
 * date. It also reads and writes per-user registry values, lists the image paths of running
 * processes and pulls an icon out of an executable's resources. Every literal string comes from
 * stringTable, which decodeStrings fills once when the object is initialized. Several public
 * methods return early or return empty results when Settings.isWindows is false. The registry
 * helpers catch Win32Exception and log it rather than throwing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.ol
import com.sun.jna.platform.win32.om
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import kotlin.b.e
import kotlin.b.f
import kotlin.b.k

import org.a.a.a.O0
import org.a.a.b.O2
import org.a.a.c.Pd
import org.tinylog.kotlin.Logger

object BinaryFiles {
    /**
     * Must stay the first property: Kotlin runs initializers in declaration order, and
     * allowedEnvNames and shortcutName index this table while the object is being built.
     */
    private val stringTable: Array<String> = decodeStrings()

    // nCmdShow passed to ShellExecute
    private val showCommand = 1

    /**
     * The only process environment variables that getEnvironmentVariables lays over the user's
     * block; every other variable of the running process is ignored.
     */
    private val allowedEnvNames = listOf(
        stringTable[16], stringTable[38], stringTable[12], stringTable[55], stringTable[19],
        stringTable[49], stringTable[59], stringTable[100], stringTable[89], stringTable[18],
        stringTable[10], stringTable[85], stringTable[14], stringTable[78], stringTable[17],
        stringTable[61], stringTable[86], stringTable[83], stringTable[71], stringTable[53],
        stringTable[94], stringTable[45], stringTable[15]
    )

    /**
     * Shared by createStartupShortcut and deleteStartupShortcut, so both refer to the same file.
     */
    private val shortcutName = stringTable[84]

    /**
     * Wraps the argument in double quotes only when needsQuoting finds a space, quote, newline or
     * tab; for example a b becomes "a b". An empty argument is replaced by a fixed table entry.
     */
    private fun String.quoteArgument(): String {
        if (this.isEmpty()) return stringTable[93]

        if (this.needsQuoting()) {
            return buildString {
                append('"')
                // Counts the backslashes seen since the last other character. The count sets the
                // repeat length appended before a quote (2n+1), before any other character (n) and
                // before the closing quote (2n), and resets after each quote or other character.
                var backslashes = 0
                for (item in this@quoteArgument) {
                    when (item) {
                        '\\' -> backslashes++
                        '\"' -> {
                            append("".repeat(backslashes * 2 + 1))
                            append('\"')
                            backslashes = 0
                        }

                        else -> {
                            append("".repeat(backslashes))
                            append(item)
                            backslashes = 0
                        }
                    }
                }
                append("".repeat(backslashes * 2))
                append('"')
            }
        }

        // Arguments with none of the four trigger characters come back unchanged, e.g.
        // C:\dir\app.exe.
        return this
    }

    private fun String.needsQuoting(): Boolean =
        this.contains(' ') || this.contains('"') || this.contains('\n') || this.contains('\t')

    /**
     * Quotes each argument on its own and joins with single spaces, so ["run", "my file"] becomes
     * run "my file".
     */
    fun joinArguments(args: List<String>): String =
        args.joinToString(" ") { it.quoteArgument() }

    fun shellExecute(
        file: File,
        parameters: List<String>,
        workingDirectory: File
    ) {
        // The logged line includes the file path, but only the parameters are passed to
        // ShellExecute as its argument string, with the file as the separate target.
        Logger.info("${stringTable[64]}${joinArguments(listOf(file.path) + parameters)}${stringTable[58]}$workingDirectory")

        Shell32.INSTANCE.ShellExecute(
            null,
            stringTable[25],
            file.path,
            joinArguments(parameters),
            workingDirectory.path,
            showCommand
        )
    }

    /**
     * Counts UTF-16 units up to the first zero unit; the offset is len * 2 because each unit is
     * two bytes, so the result is a character count, not a byte count.
     */
    private fun Pointer.wideStringLength(): Int {
        var len = 0L
        while (this.getShort(len * 2) != 0.toShort()) len++
        return len.toInt()
    }

    /**
     * Opens the current process token with TOKEN_READ and asks CreateEnvironmentBlock for that
     * token's environment, passing false so the current process's variables are not merged in. It
     * then copies each entry of the block into a map. The token and block are released on both the
     * success and the failure path, and errors during release are only logged.
     */
    private fun readUserEnvironmentBlock(): Map<String, String> {
        val token = WinNT.HANDLEByReference()

        if (!Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(),
                WinNT.TOKEN_READ,
                token
            )
        ) {
            // GetLastError is read straight after the failed call, before any other call can
            // replace the thread's last error.
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val envPtr = PointerByReference()
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(envPtr, token.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val env = mutableMapOf<String, String>()
        try {
            var ptr = envPtr.value

            // The block holds zero-terminated UTF-16 "name=value" entries and ends with an empty one
            while (ptr.getShort(0) != 0.toShort()) {
                // The loop condition stops on the final empty entry, which is a single zero unit.
                val len = ptr.wideStringLength()
                // Copies len * 2 bytes, the entry without its terminator, and decodes them as
                // little-endian UTF-16.
                val envVarBytes = ptr.getByteArray(0, len * 2)
                val envVar = String(envVarBytes, Charsets.UTF_16LE)
                // Entries without '=' are logged and skipped. Others split at the first '=', so
                // A=b=c gives key A and value b=c.
                if (!envVar.contains('=')) {
                    Logger.c("${stringTable[30]}$envVar")
                } else {
                    env[envVar.substringBefore('=')] = envVar.substringAfter('=')
                }
                // Skips the entry's characters plus its two-byte terminator; an entry of 5
                // characters advances the pointer by 12 bytes.
                ptr = ptr.share((len * 2 + 2).toLong())
            }
        } catch (e: Throwable) {
            // Each release sits in its own try so a failure closing the token still lets the block
            // be destroyed, and the original error is rethrown afterwards.
            try {
                Kernel32Util.closeHandleRef(token)
            } catch (closeError: Throwable) {
                Logger.error(closeError, "${stringTable[31]}${closeError.message}")
            }
            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envPtr.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            } catch (destroyError: Throwable) {
                Logger.error(destroyError, "${stringTable[31]}${destroyError.message}")
            }
            throw e
        }

        // Success path: the same two releases as above, with failures logged and the parsed map
        // still returned.
        try {
            Kernel32Util.closeHandleRef(token)
        } catch (e: Throwable) {
            Logger.error(e, "${stringTable[81]}${e.message}")
        }
        try {
            if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envPtr.value)) {
                throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            }
        } catch (e: Throwable) {
            Logger.error(e, "${stringTable[31]}${e.message}")
        }

        return env
    }

    /**
     * Starts from the user's environment block and overwrites only the allowed names with the
     * current process's values. An allowed name absent from the process keeps its block value.
     * Matching uses exact, case-sensitive string equality.
     */
    fun getEnvironmentVariables(): Map<String, String> {
        val result = readUserEnvironmentBlock().toMutableMap()
        System.getenv().forEach { key, value ->
            if (key in allowedEnvNames) result[key] = value
        }
        return result
    }

    /**
     * Rebuilt on every access rather than cached.
     */
    private val startMenuFolder: File
        get() = File(om.a(ol.o))

    fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
        try {
            val folder = startMenuFolder
            // mkdirs is harmless when the subfolder already exists; the shortcut itself is
            // resolved against folder, not this subfolder.
            folder.resolve(stringTable[102]).mkdirs()

            // An existing path is used as given; otherwise the name is resolved under the
            // Start-menu folder, and File.resolve returns an absolute name unchanged.
            val absoluteLnkFile =
                File(lnkFileName).takeIf { it.exists() } ?: folder.resolve(lnkFileName)

            // Rewriting is skipped only when both the target and the description already match; a
            // missing or unreadable shortcut gives null and so is recreated.
            val info = readShortcut(absoluteLnkFile)
            if (info != null && info.target == lnkTarget && info.description == description) {
                //shortcut already exists with the correct target
                return
            }

            NativeInteropWin32.INSTANCE.createLnkFile(
                WString(absoluteLnkFile.absolutePath),
                WString(lnkTarget),
                WString(description)
            )
        } catch (e: Throwable) {
            // Any failure, including one from the native call, is logged with the target, and the
            // caller is not told.
            Logger.error(e, "${stringTable[92]}$lnkTarget")
        }
    }

    fun deleteShortcut(lnkFileName: String) {
        // Unlike createShortcut, always resolves under the Start-menu folder; an absent file is
        // not an error, while I/O errors propagate.
        Files.deleteIfExists(startMenuFolder.resolve(lnkFileName).toPath())
    }

    /**
     * Returns null for a missing file, a null or empty target, or any thrown error. A missing
     * description is replaced by a table entry.
     */
    fun readShortcut(lnkFile: File): ShortcutInfo? {
        if (!lnkFile.exists()) return null

        return try {
            val structPtr =
                NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))

            // Both strings are copied out with toString before freeLnkInfo releases the native
            // struct, so this order must be kept.
            val target = structPtr.target?.toString()
            val desc = structPtr.description?.toString() ?: stringTable[23]

            NativeInteropWin32.INSTANCE.freeLnkInfo(structPtr)

            if (target == null || target.isEmpty()) {
                null
            } else {
                ShortcutInfo(target, desc)
            }
        } catch (e: Throwable) {
            Logger.error(e, "${stringTable[72]}$lnkFile")
            null
        }
    }

    /**
     * Creates the startup shortcut pointing at Settings.dataDir; does nothing off Windows.
     */
    fun createStartupShortcut() {
        if (!Settings.isWindows) return

        createShortcut(
            shortcutName,
            stringTable[74],
            Settings.dataDir.path
        )
    }

    fun deleteStartupShortcut() {
        deleteShortcut(shortcutName)
    }

    fun updateRegistryPath() {
        if (!Settings.isWindows) return

        // The expected value is the data directory path followed by a fixed table suffix.
        val registryKey = "" + Settings.dataDir.path + stringTable[44]

        val readRegister = readRegistryValue(
            RegistryHive.RegistryHive_HKCU,
            stringTable[97],
            stringTable[51]
        )

        // A failed read yields "", which never equals the non-empty expected value, so an
        // unreadable value leads to a write attempt.
        if (readRegister != registryKey) {
            writeRegistryValue(
                RegistryHive.RegistryHive_HKCU,
                stringTable[97],
                stringTable[51],
                registryKey
            )
        }
    }


    fun removeRegistryValue() {
        if(!Settings.isWindows) return

        val readRegister = readRegistryValue(
            RegistryHive.RegistryHive_HKCU,
            stringTable[80],
            stringTable[51]
        )

        // readRegistryValue returns "" both for a missing value and for a read error, so in either
        // case nothing is deleted.
        if (readRegister.isNotEmpty()) {
            deleteRegistryValue(
                RegistryHive.RegistryHive_HKCU,
                stringTable[97],
                stringTable[51]
            )
        }
    }

    /**
     * Opens the key with KEY_READ plus the 32- or 64-bit registry view flag, then reads valueName
     * through the opened handle with an empty sub-path. A null result becomes "", and Win32 errors
     * are logged and also give "". Callers therefore cannot tell a missing value from an empty
     * one.
     */
    fun readRegistryValue(
        hkey: RegistryHive,
        subKey: String,
        valueName: String,
        wow6432: Boolean = false,
    ): String {
        try {
            val result = WinReg.HKEYByReference()
            val err = Advapi32.INSTANCE.RegOpenKeyEx(
                hkey.code(),
                subKey,
                0,
                WinNT.KEY_READ or if (wow6432) {
                    WinNT.KEY_WOW64_32KEY
                } else {
                    WinNT.KEY_WOW64_64KEY
                },
                result,
            )
            if (err != WinError.ERROR_SUCCESS) {
                throw Win32Exception(err)
            }

            return try {
                Advapi32Util.registryGetValue(result.value, "", valueName)?.toString() ?: ""
            } finally {
                // The finally hands the opened key to Advapi32Util.b on every path, including when
                // reading throws.
                Advapi32Util.b(result.value)
            }
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[21]}${hkey.name}\\$subKey${stringTable[34]}$valueName${stringTable[24]}${e.message}")
        }

        return ""
    }


    /**
     * Picks the registry view flag and passes it, with the same hive and subkey, to two helper
     * calls, the second also carrying the name and value. A Win32Exception is logged, so callers
     * see no failure; registerUrlScheme relies on an empty valueName here.
     */
    fun writeRegistryValue(
        hkey: RegistryHive,
        subKey: String,
        valueName: String,
        value: String,
        wow6432: Boolean = false,
    ) {
        try {
            val mode = if (wow6432) {
                WinNT.KEY_WOW64_32KEY
            } else {
                WinNT.KEY_WOW64_64KEY
            }

            Advapi32Util.a(hkey.code(), subKey, mode)
            Advapi32Util.a(hkey.code(), subKey, valueName, value, mode)
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[27]}${hkey.name}\\$subKey${stringTable[96]}$valueName${stringTable[50]}${e.message}")
        }
    }

    fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
        try {
            Advapi32Util.a(hkey.code(), subKey)
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[91]}${hkey.name}\\$subKey${stringTable[76]}${e.message}")
        }
    }

    fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
        try {
            Advapi32Util.c(hkey.code(), subKey, valueName)
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[32]}${hkey.name}\\$subKey${stringTable[34]}$valueName${stringTable[24]}${e.message}")
        }
    }

    /**
     * A failure returns an empty list, the same result as a key with no subkeys.
     */
    fun listRegistrySubKeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            Advapi32Util.registryGetKeys(
                hkey.code(),
                subKey,
                if (wow6432) {
                    WinNT.KEY_WOW64_32KEY
                } else {
                    WinNT.KEY_WOW64_64KEY
                }
            ).toList()
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[57]}${hkey.name}\\$subKey${stringTable[1]}${e.message}")
            emptyList()
        }
    }

    /**
     * Only the value names, the map's keys, are kept; the values are discarded.
     */
    fun listRegistryValueNames(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            Advapi32Util.registryGetValues(
                hkey.code(),
                subKey,
                if (wow6432) {
                    WinNT.KEY_WOW64_32KEY
                } else {
                    WinNT.KEY_WOW64_64KEY
                }
            ).keys.toList()
        } catch (e: Win32Exception) {
            Logger.b("${stringTable[75]}${hkey.name}\\$subKey${stringTable[1]}${e.message}")
            emptyList()
        }
    }

    fun getRunningProcessPaths(): List<String> {
        if (!Settings.isWindows) { //only implemented on Windows!
            return emptyList()
        }

        // Room for 1024 process IDs; processes beyond that are not listed.
        val processIds = IntArray(1024)
        val bytesReturned = IntArray(1024)

        if (Win32Psapi.INSTANCE == null || !Win32Psapi
                .INSTANCE
                .EnumProcesses(processIds, 1024 * Int.SIZE_BYTES, bytesReturned)
        ) {
            return emptyList()
        }

        // The byte count EnumProcesses reports is not consulted, so all 1024 slots, including
        // unfilled zero slots, go to OpenProcess.
        val handles = processIds.map {
            Kernel32.INSTANCE.OpenProcess(
                WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ,
                false,
                it
            )
        }.e().map {
            // Each path is read into a 256-character buffer; the final filter drops empty strings,
            // such as those left when a name could not be queried.
            val chars = CharArray(256)
            val refSize = IntByReference(chars.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, chars, refSize)
            // Each handle is closed right after its query, so one handle per process is open at a
            // time.
            Kernel32.INSTANCE.CloseHandle(it)

            // Native.toString stops at the first NUL character.
            Native.toString(chars)
        }.k().filter { it.isNotEmpty() }

        return handles
    }

    fun hasVisibleWindow(pid: Long): Boolean {
        return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)
    }

    /**
     * Scans the executable's icon-group resource and keeps the entries whose a() and b() are both
     * zero. PNG images are taken as they are; any other image is wrapped into a one-image .ico
     * file. Returns the largest candidate by byte count, or null when there is no resource table,
     * no icon group or no kept entry.
     */
    fun readExecutableIcon(executablePath: File): ByteArray? {
        val executableData = O0.a(executablePath)

        val group = executableData.g()
        val resourceTable = group.a() ?: return null

        val populatedImagesData = mutableListOf<ByteArray>()

        // resource type 14: icon group directory
        val root = Pd.a(resourceTable, 14)
            .firstOrNull() ?: return null

        val header = O2.a(root.b())
        for (i in 0 until header.a()) {
            val entry = header.a(i)
            if (entry.a().toInt() != 0 || entry.b().toInt() != 0) continue

            // resource type 3: single icon image
            val imageData = (Pd.a(resourceTable, 3, entry.c()) ?: emptyArray())
                .f() ?: continue

            // PNG data is already a standalone image file, so it is added without the .ico header.
            if (imageData.b().isPngData()) {
                populatedImagesData.add(imageData.b())
                continue
            }

            // Construct a .ico file with a single image out of the resource
            val iconResourceHeader = listOf<Byte>(
                0, 0, // idReserved
                1, 0, // idType
                1, 0, // idCount
                0, // bWidth
                0, // bHeight
                0, // bColorCount
                0, // bReserved
                0, 0, // wPlanes
                0, 0, // wBitCount
                0, 0, 0, 0, // dwBytesInRes
                22, 0, 0, 0, // dwImageOffset
            ).toByteArray()

            // The header is the 6-byte ICONDIR plus one 16-byte ICONDIRENTRY, 6 + 16 = 22 bytes,
            // which is why the little-endian image offset is 22; the size and dimension fields
            // stay zero.
            populatedImagesData.add(iconResourceHeader + imageData.b())
        }

        // maxByOrNull gives null when no entry was kept.
        return populatedImagesData
            .maxByOrNull { it.size }
    }

    /**
     * Writes three per-user registry values under keys built from table prefixes plus the scheme;
     * the last is the command value, the application path (quoted only if needed) followed by a
     * table suffix. Always returns true, because writeRegistryValue logs failures instead of
     * reporting them.
     */
    fun registerUrlScheme(
        urlScheme: String,
        applicationPath: File,
    ): Boolean {
        writeRegistryValue(
            RegistryHive.RegistryHive_HKCU,
            "${stringTable[99]}$urlScheme",
            "",
            "${stringTable[40]}$urlScheme${stringTable[47]}",
        )

        writeRegistryValue(
            RegistryHive.RegistryHive_HKCU,
            "${stringTable[60]}$urlScheme",
            stringTable[70],
            stringTable[95],
        )

        writeRegistryValue(
            RegistryHive.RegistryHive_HKCU,
            "${stringTable[60]}$urlScheme${stringTable[4]}",
            "",
            "${joinArguments(listOf(applicationPath.path))}${stringTable[88]}",
        )

        return true
    }

    /**
     * Deletes only the key under the stringTable[60] prefix; the key written under the
     * stringTable[99] prefix is left in place. Always returns true.
     */
    fun unregisterUrlScheme(urlScheme: String): Boolean {
        deleteRegistryKey(
            RegistryHive.RegistryHive_HKCU,
            "${stringTable[60]}$urlScheme"
        )
        return true
    }

    fun hasUnrestrictedConnection(): Boolean {
        // Off Windows the connection is always treated as unrestricted.
        if (Settings.isWindows && !NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
            return false
        }

        return true
    }

    val currentProcessPath: String
        get() {
            if (!Settings.isWindows)
                 return ""

            val pid = Kernel32.INSTANCE.GetCurrentProcessId()
            // Only PROCESS_QUERY_INFORMATION is requested, which is enough for
            // QueryFullProcessImageName.
            val handle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)

            val chars = CharArray(WinDef.MAX_PATH)
            // refSize carries the buffer capacity in; on success it holds the number of characters
            // written, without the terminator.
            val refSize = IntByReference(chars.size)

            Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, chars, refSize)
            Kernel32.INSTANCE.CloseHandle(handle)

            // Using refSize.value as the length keeps unused buffer characters out of the string.
            return String(chars, 0, refSize.value)
        }

    fun revealInExplorer(filename: String): Boolean {
        return if (Settings.isWindows)
             NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
        else
            false
    }

    /**
     * Compares the first four bytes with the start of the PNG signature (0x89, 'P', 'N', 'G');
     * arrays of four bytes or fewer give false.
     */
    fun ByteArray.isPngData(): Boolean {
        if (this.size <= 4) return false

        return this[0] == 137.toByte()
                && this[1] == 80.toByte()
                && this[2] == 78.toByte()
                && this[3] == 71.toByte()
    }

    /**
     * Created on first access and reused afterwards.
     */
    val Charset: Charset by lazy {
        java.nio.charset.Charset.forName("windows-1252")
    }

    // Decodes the string table: two blocks of length-prefixed entries, each block with its own key
    private fun decodeStrings(): Array<String> {
        // Fixed capacity of 104 entries; the final cast treats every slot as filled.
        val strings = arrayOfNulls<String>(104)
        var count = 0

        var data = ""
        var length = "".length
        var partLength = 7
        var index = -1
        var key = 45

        // The index is advanced past a length character before each entry is read, and the
        // character right after an entry gives the next entry's length. When the first block (key
        // 45) runs out, the second block is loaded with its own key and first length; when that
        // one runs out, the loop ends.
        while (true) {
            index++
            strings[count++] = decodeString(key, prepareChars(data.substring(index, index + partLength)))
            index += partLength
            if (index < length) {
                partLength = data[index].code
            } else if (key == 45) {
                data = ""
                length = "".length
                partLength = 17
                index = -1
                key = 87
            } else {
                break
            }
        }

        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    /**
     * Rewrites the array in place, XORing each character with a value chosen by its position
     * modulo 7 combined with the block key. The result is interned, so equal table strings share
     * one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            chars[i] =
                chars[i].code.xor(
                    when (i % 7) {
                        0 -> 84
                        1 -> 76
                        2 -> 113
                        3 -> 45
                        4 -> 22
                        5 -> 27
                        else -> 7
                    }.xor(key)
                ).toChar()
            i++
        }
        return String(chars).intern()
    }

    private fun prepareChars(str: String): CharArray {
        val chars = str.toCharArray()
        // A single-character entry gets an extra XOR with 7 before decodeString runs.
        if (chars.size < 2) chars[0] = (chars[0].code xor 7).toChar()
        return chars
    }
}
