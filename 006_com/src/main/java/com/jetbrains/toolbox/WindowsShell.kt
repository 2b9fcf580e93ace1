/*
 * Wraps Windows facilities in one singleton: quoting command lines and launching through
 * ShellExecute, building an environment from the user's default block plus selected variables of
 * this process, creating and reading shortcuts through a native helper, and reading, writing and
 * deleting registry entries with an explicit 32- or 64-bit view. It also lists running process
 * paths and pulls icon data out of executables. Log texts and fixed key names come from a table
 * decoded once when the object initializes. The registry helpers catch Win32Exception, log it and
 * return an empty value instead of throwing, so callers compare against "" and treat a failure
 * like an absent value.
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
import com.sun.jna.platform.win32.WinNT.HANDLEByReference
import com.sun.jna.platform.win32.WinReg.HKEYByReference
import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import kotlin.b.pM
import kotlin.b.px
import org.a.a.OP
import org.a.a.a.OY
import org.a.a.b.O0
import org.a.a.c.Pb
import org.tinylog.kotlin.Logger

object WindowsShell {
    /**
     * Object properties initialize in declaration order, so this table must stay above
     * allowedEnvNames and shortcutFileName, which index into it while initializing.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Passed as the show-command argument of ShellExecute; in the Win32 API 1 means show the
     * window normally.
     */
    private val showCommand = 1

    /**
     * Names of process variables that getFilteredEnvironment copies over the user's default
     * environment; the lookup is an exact, case-sensitive list scan.
     */
    private val allowedEnvNames: List<String> = listOf(
        strings[45], strings[66], strings[82], strings[39], strings[54], strings[34], strings[78], strings[17],
        strings[8], strings[22], strings[25], strings[90], strings[79], strings[75], strings[5], strings[28],
        strings[53], strings[59], strings[38], strings[19], strings[21], strings[61], strings[18]
    )

    private val shortcutFileName: String = strings[80]

    val charset: Charset by lazy { Charset.defaultCharset() }

    /**
     * Only space, double quote, newline and tab force quoting; a lone backslash leaves the
     * argument as is, because backslashes only matter before a quote and such an argument has no
     * quote.
     */
    private fun needsQuoting(str: String): Boolean {
        return str.contains(' ')
            || str.contains('"')
            || str.contains('\n')
            || str.contains('\t')
    }

    // Quotes an argument following the Windows command line rules for backslashes and quotes.
    private fun quoteArgument(arg: String): String {
        // An empty argument is answered by a fixed table entry so it is not quoted like other
        // text.
        if (arg.isEmpty()) {
            return strings[23]
        }
        if (!needsQuoting(arg)) {
            return arg
        }

        val builder = StringBuilder()
        builder.append('"')
        var index = 0

        val length = arg.length

        // Each pass counts a run of backslashes, then picks how many to emit from the character
        // that follows the run.
        while (index < length) {
            var backslashes = 0
            while (index < length && arg[index] == '\\') {
                backslashes++
                index++
            }

            // A trailing run is doubled so the closing quote added below stays a real delimiter,
            // e.g. a b\ becomes "a b\\".
            if (index == length) {
                builder.append("\\".repeat(backslashes * 2))
            } else if (arg[index] == '"') {
                builder.append("\\".repeat(backslashes * 2 + 1))
                builder.append('"')
            } else {
                // Backslashes not followed by a quote are literal and copied unchanged.
                builder.append("\\".repeat(backslashes))
                builder.append(arg[index])
            }

            // Steps past the character just handled; after a trailing run this moves index past
            // the end and ends the loop.
            index++
        }

        builder.append('"')

        return builder.toString()
    }

    /**
     * Each argument is quoted on its own and joined by single spaces, e.g. ["x y", "z"] gives "x
     * y" z.
     */
    fun joinArguments(args: List<String>): String {
        return args.joinToString(" ") { quoteArgument(it) }
    }

    /**
     * The log line shows the full command with the file path, but ShellExecute gets the file
     * separately and only the parameters as one joined string.
     */
    fun shellExecute(file: File, parameters: List<String>, workingDirectory: File) {
        Logger.info(strings[2] + joinArguments(listOf(file.path) + parameters) + strings[92] + workingDirectory)
        Shell32.INSTANCE.ShellExecute(null, strings[47], file.path, joinArguments(parameters), workingDirectory.path, showCommand)
    }

    // Counts the UTF-16 characters up to the terminating zero.
    private fun wideStringLength(ptr: Pointer): Int {
        var length = 0L
        // Offsets are in bytes, so the unit count is doubled; the count excludes the terminator
        // and callers double it again to get a byte length.
        while (ptr.getShort(length * 2) != 0.toShort()) {
            length++
        }

        return length.toInt()
    }

    /**
     * Builds the user's default environment from the current process token and copies it into a
     * map in block order, releasing the token and block on both the success and the failure path.
     */
    private fun readUserEnvironment(): Map<String, String> {
        val token = HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), 131080, token)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
        val environmentBlock = PointerByReference()
        // Passing false asks Windows for the user's default variables only, without inheriting
        // those of this process.
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(environmentBlock, token.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val environment = LinkedHashMap<String, String>()

        try {
            // The block is a sequence of zero-terminated "NAME=value" strings ended by an empty string.
            var entryPointer = environmentBlock.value

            // A zero in the first unit means the empty string that ends the block.
            while (entryPointer.getShort(0) != 0.toShort()) {
                val length = wideStringLength(entryPointer)
                // The byte count covers the characters only, so the terminator is not decoded into
                // the entry.
                val bytes = entryPointer.getByteArray(0, length * 2)
                val entry = String(bytes, Charsets.UTF_16LE)
                // An entry without '=' is logged and skipped instead of producing a key with no
                // value.
                if (!entry.contains('=')) {
                    Logger.c(strings[49] + entry)
                } else {
                    // The split is at the first '=', so values may contain '='; A=b=c stores A ->
                    // b=c, and an entry starting with '=' gets an empty key.
                    environment[entry.substringBefore('=')] = entry.substringAfter('=')
                }

                // Skips the characters plus the two-byte terminator; for A=1 (3 units) the pointer
                // moves 8 bytes to the next entry.
                entryPointer = entryPointer.share((length * 2 + 2).toLong())
            }
        } catch (e: Throwable) {
            // On a failure both resources are released, each release error is only logged, and the
            // original error is rethrown so a cleanup error cannot replace it.
            try {
                Kernel32Util.closeHandleRef(token)
            } catch (closeError: Throwable) {
                Logger.error(closeError, strings[35] + closeError.message)
            }

            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentBlock.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            } catch (destroyError: Throwable) {
                Logger.error(destroyError, strings[35] + destroyError.message)
            }

            throw e
        }

        // The success path releases the same resources; release errors are logged only, so the map
        // is still returned.
        try {
            Kernel32Util.closeHandleRef(token)
        } catch (closeError: Throwable) {
            Logger.error(closeError, strings[101] + closeError.message)
        }

        try {
            if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentBlock.value)) {
                throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            }
        } catch (destroyError: Throwable) {
            Logger.error(destroyError, strings[35] + destroyError.message)
        }

        return environment
    }

    /**
     * Starts from the user's default environment, then for each allowed name set in this process
     * the process value replaces the block's value; names not in allowedEnvNames keep the block's
     * value or stay absent.
     */
    fun getFilteredEnvironment(): Map<String, String> {
        val environment = readUserEnvironment().toMutableMap()

        val env = System.getenv()
        for ((key, value) in env) {
            if (allowedEnvNames.contains(key)) {
                environment[key] = value
            }
        }

        return environment
    }

    private fun getProgramsFolder(): File {
        return File(ok.a(oj.o))
    }

    fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
        try {
            val programs = getProgramsFolder()
            // Creates a fixed subfolder under the programs folder before the shortcut path is
            // resolved.
            val programsFolder = FileUtils.resolveChild(programs, strings[97])
            programsFolder.mkdirs()

            val file = File(lnkFileName)
            // An existing path is used as given; any other name is resolved under the programs
            // folder.
            val lnkFile = if (file.exists()) file else FileUtils.resolveChild(programs, lnkFileName)

            // The shortcut is left alone when it already points at lnkTarget with the same
            // description; ShortcutInfo keeps the target in name and the description in value.
            val info = readShortcut(lnkFile)
            if (info != null && info.name == lnkTarget && info.value == description) {
                return
            }

            NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFile.absolutePath), WString(lnkTarget), WString(description))
        } catch (error: Throwable) {
            Logger.error(error, strings[62] + lnkTarget)
        }
    }

    fun deleteShortcut(lnkFileName: String) {
        // Unlike createShortcut, this only resolves the name under the programs folder and does
        // nothing when the file is absent.
        Files.deleteIfExists(FileUtils.resolveChild(getProgramsFolder(), lnkFileName).toPath())
    }

    /**
     * Returns null for a missing file, a read error or an empty target; a missing description
     * falls back to a fixed table entry.
     */
    fun readShortcut(lnkFile: File): ShortcutInfo? {
        if (!lnkFile.exists()) {
            return null
        }
        return try {
            val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
            val target = info.target?.toString()
            val description = info.description?.toString() ?: strings[60]
            // Freed only after both strings have been copied into Kotlin strings, since the native
            // structure is no longer readable afterwards.
            NativeInteropWin32.INSTANCE.freeLnkInfo(info)
            if (!target.isNullOrEmpty()) ShortcutInfo(target, description) else null
        } catch (error: Throwable) {
            Logger.error(error, strings[84] + lnkFile)
            null
        }
    }

    fun createDesktopShortcut() {
        if (!Capabilities.isWindows()) {
            return
        }
        val dataDirectory = Capabilities.getDataDirectory()
        // The shortcut targets the data directory itself, under a fixed file name and description.
        createShortcut(shortcutFileName, strings[41], dataDirectory.path)
    }

    fun removeDesktopShortcut() {
        deleteShortcut(shortcutFileName)
    }

    fun updateRegistryPath() {
        if (!Capabilities.isWindows()) {
            return
        }
        val dataDirectory = Capabilities.getDataDirectory()
        val path = "" + dataDirectory.path + strings[73]
        // A failed read returns "", which never equals path, so a read failure leads to a write
        // attempt; the pair read here is a different table pair from the one written.
        if (readRegistryString(RegistryHive.RegistryHive_HKCU, strings[72], strings[55]) != path) {
            writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[29], strings[97], path)
        }
    }

    fun removeRegistryPath() {
        if (!Capabilities.isWindows()) {
            return
        }
        val currentValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[29], strings[97])
        // An empty result, whether the value is absent or the read failed, skips the delete.
        if (currentValue.isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[29], strings[97])
        }
    }

    fun readRegistryString(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
        return try {
            val keyRef = HKEYByReference()
            // KEY_READ together with the 32-bit (512) or 64-bit (256) registry view.
            val result = Advapi32.INSTANCE.RegOpenKeyEx(hkey.handle, subKey, 0, 131097 or (if (wow6432) 512 else 256), keyRef)
            if (result != 0) {
                throw Win32Exception(result)
            }

            try {
                // The empty subkey reads from the opened key itself; a missing value becomes ""
                // and non-string data is turned into text with toString.
                val value = Advapi32Util.registryGetValue(keyRef.value, "", valueName) ?: ""
                value.toString()
            } finally {
                // The key is closed even when reading the value throws.
                Advapi32Util.registryCloseKey(keyRef.value)
            }
        } catch (e: Win32Exception) {
            Logger.b(strings[15] + hkey.name + '\\' + subKey + strings[4] + valueName + strings[46] + e.message)
            ""
        }
    }

    fun writeRegistryString(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
        try {
            val wow6432Flag = if (wow6432) 512 else 256
            // The key is created first so setting the value succeeds when the path does not yet
            // exist; an existing key is simply opened.
            Advapi32Util.registryCreateKey(hkey.handle, subKey, wow6432Flag)
            Advapi32Util.registrySetStringValue(hkey.handle, subKey, valueName, value, wow6432Flag)
        } catch (e: Win32Exception) {
            Logger.b(strings[11] + hkey.name + '\\' + subKey + strings[4] + valueName + strings[46] + e.message)
        }
    }

    fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
        try {
            // No 32- or 64-bit view flag is passed here, unlike the read and write helpers.
            Advapi32Util.registryDeleteKey(hkey.handle, subKey)
        } catch (e: Win32Exception) {
            Logger.b(strings[71] + hkey.name + '\\' + subKey + strings[74] + e.message)
        }
    }

    fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
        try {
            Advapi32Util.registryDeleteValue(hkey.handle, subKey, valueName)
        } catch (e: Win32Exception) {
            Logger.b(strings[36] + hkey.name + '\\' + subKey + strings[81] + valueName + strings[32] + e.message)
        }
    }

    fun listRegistrySubkeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            // On error the result is an empty list, which looks the same as a key with no subkeys.
            val subkeys = Advapi32Util.registryGetKeys(hkey.handle, subKey, if (wow6432) 512 else 256)
            px.j(subkeys)
        } catch (e: Win32Exception) {
            Logger.b(strings[69] + hkey.name + '\\' + subKey + strings[74] + e.message)
            emptyList()
        }
    }

    fun listRegistryValues(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            val values = Advapi32Util.registryGetValues(hkey.handle, subKey, if (wow6432) 512 else 256)
            pM.h(values.keys)
        } catch (e: Win32Exception) {
            Logger.b(strings[42] + hkey.name + '\\' + subKey + strings[50] + e.message)
            emptyList()
        }
    }

    fun getRunningProcessPaths(): List<String> {
        if (!Capabilities.isWindows()) {
            return emptyList()
        }
        // Room for up to 1024 process ids; EnumProcesses takes the buffer size in bytes, hence
        // size * 4.
        val size = 1024
        val processIds = IntArray(size)
        val bytesReturned = IntArray(size)
        if (Win32Psapi.INSTANCE != null && Win32Psapi.INSTANCE.EnumProcesses(processIds, size * 4, bytesReturned)) {
            val kernel = Kernel32.INSTANCE

            // All 1024 slots are opened, including unused ones left at 0; any id that cannot be
            // opened gives null and is dropped.
            val executables = processIds
                .map { pid -> kernel.OpenProcess(1040, false, pid) }
                .filterNotNull()
                .map { handle ->
                    val nameBuffer = CharArray(256)
                    // The result is not checked; if the query fails the buffer stays zeroed and
                    // Native.toString gives "", which is filtered out below.
                    kernel.QueryFullProcessImageName(handle, 0, nameBuffer, IntByReference(256))
                    kernel.CloseHandle(handle)
                    Native.toString(nameBuffer)
                }

            // Empty names from failed queries are removed here.
            return pM.k(executables).filter { it.isNotEmpty() }
        }
        return emptyList()
    }

    fun hasVisibleWindow(pid: Long): Boolean {
        return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)
    }

    /**
     * Returns null when the executable has no resource directory or no icon group; otherwise
     * collects matching icon images and keeps one.
     */
    fun extractLargestIcon(executablePath: File): ByteArray? {
        val executableFile = OY.a(executablePath)
        val imageData = executableFile.g()
        val directory = imageData.a() ?: return null

        val data = ArrayList<ByteArray>()
        // 14 is RT_GROUP_ICON, 3 is RT_ICON
        val groups = Pb.a(directory, 14)
        val group = px.d(groups) ?: return null

        val iconGroupDirs = O0.a(group.b())
        val count = iconGroupDirs.a()
        for (index in 0 until count) {
            val iconGroupDir = iconGroupDirs.a(index)
            if (iconGroupDir.a() == 0 && iconGroupDir.b() == 0) {
                val icons = Pb.a(directory, 3, iconGroupDir.c()) ?: emptyArray<OP>()
                val icon = px.f(icons)
                if (icon != null) {
                    // PNG-encoded images are stored as they are, while bitmap data gets a header
                    // prepended to become a standalone icon file.
                    if (icon.b().isPng()) {
                        data.add(icon.b())
                    } else {
                        // Single-entry .ico header placed in front of the bitmap data
                        val header = byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0)
                        data.add(header + icon.b())
                    }
                }
            }
        }

        // The largest entry is chosen by byte size, not by pixel size; an empty list gives null.
        return data.maxByOrNull { it.size }
    }

    fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
        // Three values are written under a key built from the scheme: a default value, a named
        // value and a command line.
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[83] + urlScheme, "", strings[88] + urlScheme + strings[13])
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[83] + urlScheme, strings[95], strings[37])
        // The application path goes through joinArguments, so a path with spaces is wrapped in
        // quotes before the fixed suffix.
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[83] + urlScheme + strings[65], "", joinArguments(listOf(applicationPath.path)) + strings[56])
        // Always true; writeRegistryString only logs failures, so the caller gets no error.
        return true
    }

    fun unregisterUrlScheme(urlScheme: String): Boolean {
        deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[100] + urlScheme)
        return true
    }

    fun isUnrestrictedAccess(): Boolean {
        // On other platforms access counts as unrestricted and true is returned.
        if (Capabilities.isWindows()) {
            if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
                return false
            }
        }

        return true
    }

    fun getCurrentProcessPath(): String {
        return if (Capabilities.isWindows()) {
            val pid = Kernel32.INSTANCE.GetCurrentProcessId()
            val process = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
            val nameBuffer = CharArray(260)
            val bufferLength = IntByReference(nameBuffer.size)
            // The length is in-out: it goes in as the buffer size and comes back as the number of
            // characters written, which bounds the string below.
            Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, nameBuffer, bufferLength)
            Kernel32.INSTANCE.CloseHandle(process)
            String(nameBuffer, 0, bufferLength.value)
        } else {
            ""
        }
    }

    fun revealInExplorer(filename: String): Boolean {
        return if (Capabilities.isWindows()) {
            NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
        } else {
            false
        }
    }

    fun ByteArray.isPng(): Boolean {
        // Compares the first four bytes with the start of the PNG signature; the array must be
        // longer than 4 bytes, so exactly 4 bytes gives false.
        return size > 4 && this[0] == 0x89.toByte() && this[1] == 0x50.toByte() && this[2] == 0x4E.toByte() && this[3] == 0x47.toByte()
    }

    // The string table is stored as length-prefixed, XOR-masked chunks in two segments.
    private fun decodeStrings(): Array<String> {
        // 104 slots are filled by two segments; the first returns the next free index and the
        // second continues from there.
        val table = arrayOfNulls<String>(104)
        val count = decodeSegment("", 11, 121, table, 0)
        decodeSegment("", 9, 59, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * The first chunk's length comes from the parameter, and each later chunk's length is read
     * from the character just before it; returns the index after the last entry stored.
     */
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var offset = 0
        while (true) {
            table[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // Stops once the offset reaches the end of the data, so the data must end exactly on a
            // chunk boundary.
            if (offset >= data.length) {
                return count
            }
            chunkLength = data[offset].code
            offset++
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character chunks get an extra XOR before the shared mask is applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The per-position mask repeats every 7 characters and is combined with the segment's
            // key before each character is XORed.
            val mask = when (index % 7) {
                0 -> 103
                1 -> 127
                2 -> 56
                3 -> 49
                4 -> 125
                5 -> 62
                else -> 89
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
