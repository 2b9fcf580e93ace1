/*
 * Wraps Windows operations behind one object: starting programs through ShellExecute with quoted
 * arguments, building an environment from the user's default block plus a filtered part of this
 * process's variables, keeping a .lnk shortcut and HKCU registry values current, listing running
 * executables, and extracting an icon from an executable file. Every fixed name, registry path and
 * log prefix comes from the `strings` table, which buildStrings fills once while the object
 * initializes. Several entry points return early with nothing, empty or false when HostPlatform
 * does not report Windows. The registry helpers log Win32Exception failures instead of throwing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import org.a.a.N1
import org.a.a.N5
import org.a.a.NW
import org.a.a.On
import org.a.a.a.Od
import org.a.a.b.Of
import org.a.a.c.Or
import org.tinylog.a.W7
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

@Suppress("DuplicatedCode", "GrazieInspection", "AssignedValueIsNeverRead", "LocalVariableName")
object PlatformPaths {
    /**
     * Declared first because Kotlin runs object property initializers in declaration order, and
     * shortcutName and allowedEnvNames below index into this array while they initialize.
     */
    private val strings: Array<String> = buildStrings()

    /**
     * The init block below overwrites this value, so after initialization the property holds
     * strings[84], not strings[56].
     */
    private var shortcutName: String = strings[56]

    /**
     * Passed as the nShowCmd argument of ShellExecute; 1 is the Windows SW_SHOWNORMAL value.
     */
    private const val showNormal: Int = 1

    /**
     * Names that getEnvironment copies from this process over the user's default environment;
     * List.contains uses equals, so the match is exact and case-sensitive.
     */
    private val allowedEnvNames: List<String> = listOf(
        strings[57],
        strings[47],
        strings[11],
        strings[94],
        strings[27],
        strings[71],
        strings[1],
        strings[6],
        strings[41],
        strings[29],
        strings[26],
        strings[12],
        strings[14],
        strings[59],
        strings[37],
        strings[80],
        strings[63],
        strings[61],
        strings[40],
        strings[22],
        strings[101],
        strings[2],
        strings[81],
    )

    /**
     * Runs after the property initializers above it, so it wins over them; charsetLazy, declared
     * later, is initialized after this block.
     */
    init {
        shortcutName = strings[84]
    }

    /**
     * An empty argument maps to strings[66], and one with no space, quote, newline or tab is
     * returned as is; otherwise the text is wrapped in quotes and each run of backslashes is
     * counted and handled according to what follows it. Example: "a b" has no backslashes, each
     * character takes the else branch, and the result is the three characters wrapped in double
     * quotes.
     */
    private fun quoteArgument(argument: String): String {
        if (argument.isEmpty()) return strings[66]
        if (!isQuotingNeeded(argument)) return argument

        return buildString {
            append('"')
            var i = 0
            val len = argument.length

            while (i < len) {
                var numBackslashes = 0
                while (i < len && argument[i] == '\\') {
                    numBackslashes++
                    i++
                }

                when {
                    // The run reached the end of the argument, so only the closing quote remains
                    // and the loop stops.
                    i == len -> {
                        append("".repeat(numBackslashes * 2))
                        break
                    }

                    // The run is followed by a literal double quote, which is appended after the
                    // run is handled.
                    argument[i] == '"' -> {
                        append("".repeat(numBackslashes * 2 + 1))
                        append(argument[i])
                    }

                    else -> {
                        append("".repeat(numBackslashes))
                        append(argument[i])
                    }
                }
                // Steps past the character just appended; the end-of-input case leaves through
                // break before reaching this.
                i++
            }
            append('"')
        }
    }

    /**
     * Only these four characters trigger quoting, so a value such as a\b is returned verbatim.
     */
    private fun isQuotingNeeded(argument: String): Boolean {
        return argument.any { it == ' ' || it == '"' || it == '\n' || it == '\t' }
    }

    /**
     * Each argument is quoted on its own and the results are separated by single spaces, e.g.
     * ["x", "a b"] becomes x followed by the quoted "a b".
     */
    fun joinArguments(arguments: List<String>): String {
        return arguments.joinToString(" ", transform = ::quoteArgument)
    }

    /**
     * Logs the full command line, including the executable, and the working directory. It then
     * calls ShellExecute with the operation strings[69] and only the joined arguments. Nothing
     * from ShellExecute is returned to the caller.
     */
    fun shellExecute(executable: File, arguments: List<String>, currentDir: File) {
        W7.i.b("${strings[8]}${joinArguments(listOf(executable.path) + arguments)}${strings[65]}$currentDir")
        Shell32.INSTANCE.ShellExecute(null, strings[69], executable.path, joinArguments(arguments), currentDir.path, showNormal)
    }

    /**
     * Counts 16-bit units up to the first zero unit, giving the char length of a NUL-terminated
     * UTF-16 string; offset * 2 turns a char index into a byte offset, so "AB" followed by a zero
     * unit gives 2.
     */
    private fun wideStringLength(pointer: Pointer): Int {
        var offset = 0L
        while (pointer.getShort(offset * 2) != 0.toShort()) {
            offset++
        }
        return offset.toInt()
    }

    /**
     * Reads the default environment Windows builds for the current process token and parses it
     * into an insertion-ordered map. The token handle and the block are released in finally, even
     * when parsing throws.
     */
    private fun readUserEnvironment(): Map<String, String> {
        val tokenHandle = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ, tokenHandle
            )
        ) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val userEnvPointerPointer = PointerByReference()
        // bInherit is false, so the block holds only the user's default variables and none of this
        // process's variables.
        if (!Win32Userenv.Companion.INSTANCE.CreateEnvironmentBlock(userEnvPointerPointer, tokenHandle.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val result = linkedMapOf<String, String>()
        var completed = false
        try {
            var nextEntry = userEnvPointerPointer.value
            // The block is a run of NUL-terminated UTF-16 "name=value" strings closed by an empty
            // string, so a zero unit at an entry's start ends the walk.
            while (nextEntry.getShort(0) != 0.toShort()) {
                val nextEntryLength = wideStringLength(nextEntry)
                val entryBytes = nextEntry.getByteArray(0, nextEntryLength * 2)
                val entryStr = entryBytes.toString(Charset.forName("UTF-16LE"))
                if (!entryStr.contains('=')) {
                    W7.i.d("${strings[102]}${entryStr}")
                } else {
                    // Splits at the first '='; "=C:=C:\x" gives the key "" and the value
                    // "C:=C:\x", and a repeated name keeps its last value.
                    result[entryStr.substringBefore('=')] = entryStr.substringAfter('=')
                }
                // Moves past the entry's bytes plus 2 for its terminating zero unit.
                nextEntry = nextEntry.share(nextEntryLength * 2L + 2)
            }
            completed = true
        } finally {
            try {
                Kernel32Util.closeHandleRef(tokenHandle)
            } catch (e: Throwable) {
                // The log prefix depends on whether the walk through the block finished.
                W7.i.d(e, "${if (completed) strings[42] else strings[28]}${e.message}")
            }

            try {
                // A failure to free the block is logged, not thrown, so the parsed map is still
                // returned.
                if (!Win32Userenv.Companion.INSTANCE.DestroyEnvironmentBlock(userEnvPointerPointer.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            } catch (e: Throwable) {
                W7.i.d(e, "${strings[28]}${e.message}")
            }
        }
        return result
    }

    /**
     * The user block goes in first and whitelisted process variables are laid over it, so for
     * those names the process value replaces the block value.
     */
    fun getEnvironment(): Map<String, String> {
        val result = readUserEnvironment().toMutableMap()
        result += System.getenv().filterKeys(allowedEnvNames::contains)
        return result
    }

    /**
     * Created on the first read of charset and reused afterwards; lazy without a mode argument
     * synchronizes that first creation.
     */
    private val charsetLazy: Lazy<Charset> = lazy { ConsoleCharsetProvider() }
    val charset: Charset get() = charsetLazy.value

    private fun getProgramsFolder(): File {
        return File(rA.a(rz.o))
    }

    /**
     * Creates the folder and its strings[86] subdirectory, then writes the .lnk only when no
     * readable shortcut exists or its target or description differ, so repeated calls with the
     * same values leave the file alone. Any Throwable is logged and swallowed. The parameter
     * shadows the shortcutName property.
     */
    fun createShortcut(shortcutName: String, description: String, targetPath: String) {
        try {
            val folder = getProgramsFolder()
            FileCopier.resolveFile(folder, strings[86]).mkdirs()
            val shortcutFile = FileCopier.resolveFile(folder, shortcutName)

            val existingShortcut = readShortcut(shortcutFile)
            if (existingShortcut == null || (existingShortcut.target != targetPath || existingShortcut.description != description)) {
                val win32 = NativeInteropWin32.INSTANCE
                win32.createLnkFile(com.sun.jna.WString(shortcutFile.absolutePath), com.sun.jna.WString(targetPath), com.sun.jna.WString(description))
            }
        } catch (t: Throwable) {
            W7.i.d(t, "${strings[3]}$targetPath")
        }
    }

    /**
     * A missing file is not an error, but an IOException from deleteIfExists reaches the caller.
     */
    fun deleteShortcut(shortcutName: String) {
        Files.deleteIfExists(FileCopier.resolveFile(getProgramsFolder(), shortcutName).toPath())
    }

    /**
     * Returns null when the file is missing, when the native read throws, or when the target is
     * null or empty. A missing description falls back to strings[44]. Both values are turned into
     * Kotlin strings before freeLnkInfo releases the native structure.
     */
    fun readShortcut(lnkFile: File): TargetInfo? {
        if (!lnkFile.exists()) return null

        return try {
            val win32 = NativeInteropWin32.INSTANCE
            val lnkInfo = win32.readLnkFile(com.sun.jna.WString(lnkFile.absolutePath))
            val target = lnkInfo.target?.toString()
            val description = lnkInfo.description?.toString() ?: strings[44]
            win32.freeLnkInfo(lnkInfo)
            if (target.isNullOrEmpty()) null else TargetInfo(target, description)
        } catch (t: Throwable) {
            W7.i.d(t, "${strings[35]}$lnkFile")
            null
        }
    }

    /**
     * Uses the shortcutName property set by the init block and the path of the running executable.
     */
    fun createAppShortcut() {
        if (!HostPlatform.current.isWindows()) {
            return
        }
        val app = HostPlatform.current.executableFile()
        createShortcut(shortcutName, strings[39], app.path)
    }

    /**
     * Has no Windows check of its own, unlike createAppShortcut.
     */
    fun removeAppShortcut() {
        deleteShortcut(shortcutName)
    }

    /**
     * Writes only when the stored value differs from the executable path followed by strings[15];
     * readRegistryString returns "" on any failure, so an unreadable value also leads to a write.
     */
    fun updateRegistryValue() {
        if (!HostPlatform.current.isWindows()) {
            return
        }
        val app = HostPlatform.current.executableFile()
        val expectedRegistryValue = "${app.path}${strings[15]}"
        val registryValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[62], strings[4], false)
        if (registryValue != expectedRegistryValue) {
            writeRegistryValue(RegistryHive.RegistryHive_HKCU, strings[79], strings[4], expectedRegistryValue, false)
        }
    }

    fun removeRegistryValue() {
        if (!HostPlatform.current.isWindows()) {
            return
        }
        val registryValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[79], strings[4], false)
        // An empty result covers both a missing value and a failed read, and in either case
        // nothing is deleted.
        if (registryValue.isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[79], strings[4])
        }
    }

    /**
     * Opens the key with access mask 0x20019 (KEY_READ) plus a registry view flag: 512
     * (KEY_WOW64_32KEY) when readHostView is true, otherwise 256 (KEY_WOW64_64KEY). A missing
     * value gives "", and other value types are converted with toString.
     */
    fun readRegistryString(hive: RegistryHive, path: String, key: String, readHostView: Boolean = false): String {
        try {
            val phkKey = WinReg.HKEYByReference()
            val win32 = Advapi32.INSTANCE
            val result: Int = win32.RegOpenKeyEx(hive.rootKey(), path, 0, 0x20019 or (if (readHostView) 512 else 256), phkKey)
            if (result != 0) {
                throw Win32Exception(result)
            }

            try {
                // The empty subkey name makes registryGetValue read from the key that was just
                // opened.
                return (Advapi32Util.registryGetValue(phkKey.value, "", key) ?: "").toString()
            } finally {
                Advapi32Util.registryCloseKey(phkKey.value)
            }
        } catch (e: Win32Exception) {
            W7.i.c("${strings[20]}${hive.name}\\${path}${strings[95]}${key}${strings[23]}${e.message}")
            return ""
        }
    }

    /**
     * Creates the key path if it is absent, then sets a string value in the same registry view;
     * failures are logged, so callers cannot tell that a write failed.
     */
    fun writeRegistryValue(hive: RegistryHive, path: String, key: String, value: String, writeHostView: Boolean = false) {
        try {
            val flag: Int = if (writeHostView) 512 else 256
            Advapi32Util.registryCreateKey(hive.rootKey(), path, flag)
            Advapi32Util.registrySetStringValue(hive.rootKey(), path, key, value, flag)
        } catch (e: Win32Exception) {
            W7.i.c("${strings[52]}${hive.name}\\${path}${strings[18]}${key}${strings[32]}${e.message}")
        }
    }

    fun deleteRegistryValue(hive: RegistryHive, path: String, key: String) {
        try {
            Advapi32Util.registryDeleteValue(hive.rootKey(), path, key)
        } catch (e: Win32Exception) {
            W7.i.c("${strings[98]}${hive.name}\\${path}${strings[95]}${key}${strings[23]}${e.message}")
        }
    }

    /**
     * Returns an empty list on failure, so a missing key looks the same as a key with no subkeys.
     */
    fun listRegistrySubkeys(hive: RegistryHive, path: String, readHostView: Boolean = false): List<String> {
        try {
            val flag: Int = if (readHostView) 512 else 256
            return Advapi32Util.registryGetKeys(hive.rootKey(), path, flag).toList()
        } catch (e: Win32Exception) {
            W7.i.c("${strings[83]}${hive.name}\\${path}${strings[97]}${e.message}")
            return emptyList()
        }
    }

    fun listRegistryValueNames(hive: RegistryHive, path: String, readHostView: Boolean = false): List<String> {
        try {
            val flag: Int = if (readHostView) 512 else 256
            return Advapi32Util.registryGetValues(hive.rootKey(), path, flag).keys.toList()
        } catch (e: Win32Exception) {
            W7.i.c("${strings[0]}${hive.name}\\${path}${strings[10]}${e.message}")
            return emptyList()
        }
    }

    fun getRunningProcessPaths(): List<String> {
        if (!HostPlatform.current.isWindows()) {
            return emptyList()
        }

        // EnumProcesses fills at most 1024 ids and writes the byte count into element 0 of
        // countNeeded. All 1024 slots are mapped, and unused zero slots fail in OpenProcess and
        // are dropped by filterNotNull.
        val maxProcessCount = 1024
        val pids = IntArray(maxProcessCount)
        val countNeeded = IntArray(maxProcessCount)
        if (Win32Psapi.Companion.INSTANCE != null &&
                Win32Psapi.Companion.INSTANCE.EnumProcesses(pids, 4 * maxProcessCount, countNeeded)) {

            return pids
                .map { Kernel32.INSTANCE.OpenProcess(Kernel32.PROCESS_QUERY_INFORMATION or Kernel32.PROCESS_VM_READ, false, it) }
                .filterNotNull()
                .map {
                    // If the image name does not fit in 256 chars or the query fails, the buffer
                    // stays zeroed, turns into an empty string and is removed by the filter below.
                    val buffer = CharArray(256)
                    Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, buffer, IntByReference(buffer.size))
                    Kernel32.INSTANCE.CloseHandle(it)
                    // Native.toString stops at the first NUL. distinct then keeps one path for
                    // several instances of the same executable.
                    com.sun.jna.Native.toString(buffer)
                }
                .distinct()
                .filter { it.isNotEmpty() }
        }
        return emptyList()
    }

    fun hasVisibleWindow(pid: Long): Boolean {
        val win32 = NativeInteropWin32.INSTANCE
        return win32.processHasAtLeastOneVisibleWindow(pid)
    }

    /**
     * Returns null when resources.a() or the first group is missing. Otherwise it keeps, for each
     * group entry whose a() and b() are both 0, the first image that Or.a finds for its c(), and
     * returns the largest result by byte count.
     */
    fun getLargestIcon(file: File): ByteArray? {
        val peImage: N1 = Od.a(file)
        val resources: NW = peImage.g()
        val directory: On = resources.a() ?: return null
        val icons: MutableList<ByteArray> = mutableListOf()

        val iconGroups = Or.a(directory, 14)
        val iconGroup: N5 = iconGroups.firstOrNull() ?: return null
        val groupIcon: Of = Of.a(iconGroup.b())
        for (iconIndex in 0 until groupIcon.a()) {
            val icon = groupIcon.a(iconIndex)
            if (icon.a() != 0 || icon.b() != 0) {
                continue
            }

            val iconImages = Or.a(directory, 3, icon.c()) ?: arrayOf()
            val iconImage: N5 = iconImages.firstOrNull() ?: continue
            if (isPngData(iconImage.b())) {
                // save PNG directly
                icons.add(iconImage.b())
            } else {
                // prepend ICO file header
                val icoFileHeader = byteArrayOf(
                    0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x16, 0, 0, 0
                )
                // The prefix is 22 bytes long and goes in front of the raw image bytes.
                icons.add(icoFileHeader + iconImage.b())
            }
        }
        return icons.maxByOrNull(ByteArray::size)
    }

    /**
     * Compares the first four bytes with the start of the PNG signature; an array shorter than 4
     * bytes throws an index exception.
     */
    fun isPngData(data: ByteArray): Boolean {
        return (
            data[0] == 0x89.toByte() && 
            data[1] == 0x50.toByte() && 
            data[2] == 0x4e.toByte() && 
            data[3] == 0x47.toByte()
        )
    }

    /**
     * Writes three HKCU values built from the extension. The result is always true because
     * writeRegistryValue logs failures instead of throwing them.
     */
    fun registerFileType(fileExtension: String, executable: File): Boolean {
        val queryName = "${strings[60]}${fileExtension}"
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, queryName, "", "${strings[89]}$fileExtension${strings[50]}", false)
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, "${strings[38]}$fileExtension", strings[78], strings[100], false)
        // joinArguments wraps the executable path in quotes only when it contains a space, quote,
        // newline or tab.
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, "${strings[38]}$fileExtension${strings[34]}", "",
            "${joinArguments(listOf(executable.path))}${strings[99]}", false)
        return true
    }

    fun isUnrestricted(): Boolean {
        // Always true when the host is not Windows; otherwise the native check decides.
        return !HostPlatform.current.isWindows() || NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
    }

    fun getCurrentProcessPath(): String {
        if (!HostPlatform.current.isWindows()) return ""

        val processId = Kernel32.INSTANCE.GetCurrentProcessId()
        val handle = Kernel32.INSTANCE.OpenProcess(
            Kernel32.PROCESS_QUERY_INFORMATION, false, processId,
        )

        // On input, size holds the buffer capacity; on success it receives the number of chars
        // written, so the string excludes the terminator.
        val buffer = CharArray(260)
        val size = IntByReference(buffer.size)
        Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, buffer, size)
        Kernel32.INSTANCE.CloseHandle(handle)
        return String(buffer, 0, size.value)
    }

    fun revealInExplorer(path: String): Boolean {
        // The inner return leaves the function directly with the native result.
        return if (HostPlatform.current.isWindows()) {
            val win32 = NativeInteropWin32.INSTANCE
            return win32.openExplorerAndSelect(com.sun.jna.WString(path))
        } else {
            false
        }
    }

    /**
     * Fills 103 slots by walking two packed blocks. The first entry of each block has the length
     * given in its triple, and each later entry is preceded by one char holding its length. Each
     * slice passes through decodeChars and then decryptString with that block's mask.
     */
    private fun buildStrings(): Array<String> {
        val result = arrayOfNulls<String>(103)
        var count = 0

        // two packed blocks; each entry is preceded by its length, except the first one of a block
        for ((encryptedData, firstLength, mask) in listOf(Triple("", '"'.code, 25), Triple("", '\n'.code, 23))) {
            var length = firstLength
            var start = 0
            while (true) {
                val encryptedChars = decodeChars(encryptedData.substring(start, start + length))
                result[count++] = decryptString(mask, encryptedChars)
                start += length
                if (start >= encryptedData.length) break
                length = encryptedData[start].code
                start++
            }
        }
        // The cast relies on the blocks filling every slot, because unfilled slots stay null.
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Only a slice of length 1 is changed here, by XOR with 41, before the general step.
     */
    private fun decodeChars(current: String): CharArray {
        val chars = current.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 41).toChar()
        }
        return chars
    }

    /**
     * XORs each char with mask XOR a key from a seven-value cycle chosen by position mod 7. With
     * mask 25, position 0 uses 25 xor 25 = 0 and keeps the char, while position 1 uses 25 xor 105
     * = 112. Results are interned, so equal strings share one instance.
     */
    private fun decryptString(mask: Int, encryptedChars: CharArray): String {
        for (j in encryptedChars.indices) {
            val keyPosition: Int = j % 7
            val currentKey: Int = when (keyPosition) {
                0 -> 25
                1 -> 105
                2 -> 11
                3 -> 104
                4 -> 83
                5 -> 46
                else -> 41
            }

            encryptedChars[j] = encryptedChars[j].code.xor(mask.xor(currentKey)).toChar()
        }
        return String(encryptedChars).intern()
    }
}
