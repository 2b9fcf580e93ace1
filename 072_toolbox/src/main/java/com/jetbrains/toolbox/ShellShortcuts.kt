/*
 * Wraps Windows APIs through JNA for the rest of the program: it creates and reads .lnk shortcuts,
 * reads and writes registry values, launches processes with ShellExecute, gathers environment
 * variables, lists running process image paths and pulls the largest icon image out of an
 * executable. Messages, registry paths and verbs are read by index from the `strings` table, which
 * decodeStrings fills once when the object is initialized. Because of that, `strings` must be
 * declared before envWhitelist and shortcutName, which read it during the same initialization. The
 * registry helpers catch Win32Exception and return an empty string or list instead of throwing.
 * The file-association and startup-entry methods are built on top of those helpers.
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
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rB
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import org.a.a.a.Of
import org.a.a.b.Oh
import org.a.a.c.Ot
import org.tinylog.a.W9

/**
 * Windows shell integration: shortcuts, registry helpers, icons, file/scheme association.
 */
object ShellShortcuts {
    private const val SW_SHOW_COMMAND = 1
    /**
     * Built in full at initialization. The count passed in must equal the number of segments
     * decodeStrings walks, or the table is left with nulls or overflows.
     */
    private val strings = decodeStrings(105)

    /**
     * Holds 23 names that getEnvironmentVariables may copy from the current process. `in` on a
     * List compares exactly, so matching is case-sensitive.
     */
    private val envWhitelist = listOf(
        strings[0], strings[56], strings[70], strings[78], strings[45], strings[104], strings[28], strings[12],
        strings[89], strings[26], strings[81], strings[65], strings[38], strings[5], strings[82], strings[34],
        strings[37], strings[87], strings[92], strings[22], strings[68], strings[35], strings[98]
    )

    private val shortcutName = strings[58]

    /**
     * Follows the Windows command-line quoting rules: backslashes are literal unless they come
     * before a quote or the closing quote. For example, `a b\` becomes `"a b\\"`, and `say "hi"`
     * becomes `"say \"hi\""`.
     */
    private fun quoteArgument(arg: String): String {
        // An empty argument has to become something visible, or it would disappear from the joined
        // command line.
        if (arg.isEmpty()) return strings[24]
        if (!needsQuoting(arg)) return arg
        return buildString {
            append('"')
            var i = 0
            while (i < arg.length) {
                var backslashes = 0
                // Counts a run of backslashes first, because how they are written depends on the
                // character that follows the run.
                while (i < arg.length && arg[i] == '\\') {
                    backslashes++
                    i++
                }
                when {
                    // A run at the end of the argument sits just before the closing quote, so it
                    // is doubled so that the quote still ends the argument.
                    i == arg.length -> append("\\".repeat(2 * backslashes))
                    // Before a literal quote, the run is doubled and one more backslash is added
                    // to escape the quote itself, so two backslashes become five.
                    arg[i] == '"' -> {
                        append("\\".repeat(2 * backslashes + 1))
                        append('"')
                    }
                    else -> {
                        // Backslashes that are not followed by a quote are written unchanged.
                        append("\\".repeat(backslashes))
                        append(arg[i])
                    }
                }
                i++
            }
            append('"')
        }
    }

    /**
     * Only a space, double quote, newline or tab forces quoting. A lone backslash, such as in
     * `C:\dir`, is passed through as it is.
     */
    private fun needsQuoting(arg: String): Boolean =
        ' ' in arg || '"' in arg || '\n' in arg || '\t' in arg

    /**
     * Each argument is quoted on its own and the results are joined with single spaces, so the
     * outcome can be split back into the same list.
     */
    fun joinArguments(args: List<String>) = args.joinToString(separator = " ", transform = { quoteArgument(it) })

    fun runElevated(process: File, args: List<String>, workingDir: File) {
        W9.i.b(strings[103] + joinArguments(listOf(process.path) + args) + strings[73] + workingDir)
        // The executable path is passed separately from the parameters. The return value of
        // ShellExecute is not checked, so a failed launch goes unnoticed here.
        Shell32.INSTANCE.ShellExecute(null, strings[7], process.path, joinArguments(args), workingDir.path, SW_SHOW_COMMAND)
    }

    /**
     * Counts UTF-16 code units up to the terminating zero, reading two bytes at a time.
     */
    private fun Pointer.wstrlen(): Int {
        var len = 0L
        while (getShort(len * 2) != 0.toShort()) len++
        return len.toInt()
    }

    /**
     * Builds the environment the system would give a new process of this user, as name-to-value
     * pairs. The work is released on both the success path and the failure path.
     */
    private fun readUserEnvironment(): Map<String, String> {
        val processToken = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(),
                WinNT.TOKEN_READ,
                processToken)
        ) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
        val env = PointerByReference()
        // The `false` argument asks for a block that does not inherit this process's own
        // variables.
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(env, processToken.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val envMap = mutableMapOf<String, String>()
        try {
            var envPtr = env.value
            // The block is a series of zero-terminated strings ended by an empty string, so a zero
            // at the start of an entry means the walk is finished.
            while (envPtr.getShort(0) != 0.toShort()) {
                val envStringLength = envPtr.wstrlen()
                val envString = String(envPtr.getByteArray(0, 2 * envStringLength), Charsets.UTF_16LE)
                if ('=' !in envString) {
                    W9.i.d(strings[6] + envString)
                } else {
                    // The split is at the first '=', so a value may itself contain '='. If a name
                    // repeats, the later entry wins.
                    envMap[envString.substringBefore('=')] = envString.substringAfter('=')
                }
                // Moves past the entry's characters plus its two-byte terminator. For example, 5
                // characters means 12 bytes.
                envPtr = envPtr.share(2L * envStringLength + 2)
            }
        } catch (e: Throwable) {
            // Releases before rethrowing, so a failure while parsing does not leave the token
            // handle or the block allocated.
            releaseEnvironment(
                processToken = processToken,
                env = env,
                closeTokenMessage = strings[4],
                destroyEnvMessage = strings[4],
            )
            throw e
        }
        releaseEnvironment(
            processToken = processToken,
            env = env,
            closeTokenMessage = strings[79],
            destroyEnvMessage = strings[4],
        )
        return envMap
    }

    /**
     * Each release step has its own try, so a failure closing the token still lets the block be
     * destroyed. Neither failure is rethrown.
     */
    private fun releaseEnvironment(
        processToken: WinNT.HANDLEByReference,
        env: PointerByReference,
        closeTokenMessage: String,
        destroyEnvMessage: String,
    ) {
        try {
            Kernel32Util.closeHandleRef(processToken)
        } catch (e: Throwable) { W9.i.d(e, closeTokenMessage + e.message) }

        try {
            val envBlock = env.value
            if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envBlock)) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        } catch (e: Throwable) { W9.i.d(e, destroyEnvMessage + e.message) }
    }

    /**
     * Starts from the user environment block. A whitelisted name found in the current process
     * overwrites the block's value. Names that are not whitelisted and exist only in the process
     * are left out.
     */
    fun getEnvironmentVariables(): Map<String, String> {
        val result = readUserEnvironment().toMutableMap()
        for ((key, value) in System.getenv()) {
            if (key in envWhitelist) {
                result[key] = value
            }
        }
        return result
    }

    private fun getProgramsFolder(): File {
        return File(rB.a(rA.o))
    }

    /**
     * Rewrites the .lnk only when it is missing or its stored target or description differ. Any
     * error is caught and the method returns normally.
     */
    fun createShortcut(name: String, description: String, targetPath: String) {
        try {
            val programsFolder = getProgramsFolder()
            FileUtils.resolveFile(programsFolder, strings[11]).mkdirs()
            // A name that already exists as a file is used as a path. Otherwise it is resolved
            // under the programs folder.
            val fullPath = if (File(name).exists()) File(name) else FileUtils.resolveFile(programsFolder, name)
            // The comparison is `== true`, so a missing or unreadable shortcut (a null result)
            // counts as different and is recreated.
            if (readShortcut(fullPath)?.let { it.target == targetPath && it.description == description } == true) {
                return
            }
            NativeInteropWin32.INSTANCE.createLnkFile(WString(fullPath.absolutePath), WString(targetPath), WString(description))
        } catch (e: Throwable) {
            W9.i.d(e, strings[23] + targetPath)
        }
    }

    fun deleteShortcut(name: String) {
        Files.deleteIfExists(FileUtils.resolveFile(getProgramsFolder(), name).toPath())
    }

    /**
     * Returns null when the file is missing, when it has no target or an empty one, or when
     * reading it throws.
     */
    fun readShortcut(shortcutFile: File): ShortcutInfo? {
        if (!shortcutFile.exists()) return null
        try {
            val data = NativeInteropWin32.INSTANCE.readLnkFile(WString(shortcutFile.absolutePath))
            val target = data.target?.toString()
            val description = data.description?.toString() ?: strings[100]
            // Called only after target and description have been copied into Kotlin strings,
            // because freeing releases the native data they were read from.
            NativeInteropWin32.INSTANCE.freeLnkInfo(data)
            return if (target.isNullOrEmpty()) null else ShortcutInfo(target, description)
        } catch (e: Throwable) {
            W9.i.d(e, strings[20] + shortcutFile)
            return null
        }
    }

    fun createDefaultShortcut() {
        if (!AppState.isWindows) return
        createShortcut(shortcutName, strings[25], AppState.executableFile.path)
    }

    fun deleteDefaultShortcut() {
        deleteShortcut(shortcutName)
    }

    /**
     * Returns "" when the key or value is missing or cannot be opened. A non-string value comes
     * back as its toString text. `wow6432` selects the 32-bit registry view instead of the 64-bit
     * one.
     */
    fun readRegistryString(hive: RegistryHive, path: String, key: String, wow6432: Boolean = false): String {
        return try {
            val hkey = WinReg.HKEYByReference()
            val result = Advapi32.INSTANCE.RegOpenKeyEx(hive.hkey, path, 0,
                ((if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY) or WinNT.KEY_READ),
                hkey
            )
            // A non-zero code from RegOpenKeyEx is turned into an exception so that the single
            // catch below handles it.
            if (result != 0) throw Win32Exception(result)
            // The finally block closes the opened key even when reading the value throws.
            try {
                (Advapi32Util.registryGetValue(hkey.value, "", key) ?: "").toString()
            } finally {
                Advapi32Util.registryCloseKey(hkey.value)
            }
        } catch (e: Win32Exception) {
            W9.i.c(strings[16] + hive.name + "\\" + path + strings[67] + key + strings[15] + e.message)
            ""
        }
    }

    /**
     * Creates the key first so that setting the value works on a fresh path. Failures are
     * swallowed, so callers cannot tell whether the write happened.
     */
    fun writeRegistryString(hive: RegistryHive, path: String, key: String, value: String, wow6432: Boolean = false) {
        try {
            val openMode = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            Advapi32Util.registryCreateKey(hive.hkey, path, openMode)
            Advapi32Util.registrySetStringValue(hive.hkey, path, key, value, openMode)
        } catch (e: Win32Exception) {
            W9.i.c(strings[90] + hive.name + "\\" + path + strings[67] + key + strings[15] + e.message)
        }
    }

    /**
     * Opens the default registry view; unlike the reads, there is no `wow6432` choice.
     */
    fun deleteRegistryKey(hive: RegistryHive, path: String) {
        try {
            Advapi32Util.registryDeleteKey(hive.hkey, path)
        } catch (e: Win32Exception) {
            W9.i.c(strings[66] + hive.name + "\\" + path + strings[18] + e.message)
        }
    }

    fun deleteRegistryValue(hive: RegistryHive, path: String, key: String) {
        try {
            Advapi32Util.registryDeleteValue(hive.hkey, path, key)
        } catch (e: Win32Exception) {
            W9.i.c(strings[17] + hive.name + "\\" + path + strings[57] + key + strings[77] + e.message)
        }
    }

    /**
     * Returns an empty list both for a key with no subkeys and for a key that could not be read.
     */
    fun listRegistrySubKeys(hive: RegistryHive, path: String, wow6432: Boolean = false): List<String> {
        return try {
            val openMode = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            Advapi32Util.registryGetKeys(hive.hkey, path, openMode).toList()
        } catch (e: Win32Exception) {
            W9.i.c(strings[72] + hive.name + "\\" + path + strings[52] + e.message)
            emptyList()
        }
    }

    fun listRegistryValueNames(hive: RegistryHive, path: String, wow6432: Boolean = false): List<String> {
        return try {
            val openMode = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            Advapi32Util.registryGetValues(hive.hkey, path, openMode).keys.toList()
        } catch (e: Win32Exception) {
            W9.i.c(strings[2] + hive.name + "\\" + path + strings[18] + e.message)
            emptyList()
        }
    }

    /**
     * Lists the distinct, non-empty image paths of the processes this process is able to open. At
     * most 1024 process ids are examined.
     */
    fun listRunningProcessPaths(): List<String> {
        if (!AppState.isWindows) return emptyList()
        val maxProc = 1024
        val pids = IntArray(maxProc)
        val cbNeeded = IntArray(maxProc)
        // EnumProcesses takes the buffer size in bytes, which is four bytes per id. Only the first
        // element of cbNeeded is filled.
        if (Win32Psapi.INSTANCE == null || !Win32Psapi.INSTANCE.EnumProcesses(pids, 4 * maxProc, cbNeeded)) return emptyList()
        val psQueryInfo = 0x400
        val psRead = 0x10
        // Unused slots keep id 0. Processes that cannot be opened return a null handle, and
        // mapNotNull drops them.
        return pids.mapNotNull { Kernel32.INSTANCE.OpenProcess(psRead or psQueryInfo, false, it) }.map {
            val pathString = CharArray(256)
            val pathBuffer = IntByReference(pathString.size)
            // If this call fails, the buffer stays all zeros and becomes an empty string, which
            // the filter below removes. Paths longer than 256 characters are not read.
            Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, pathString, pathBuffer)
            Kernel32.INSTANCE.CloseHandle(it)
            Native.toString(pathString)
        }.distinct().filter { it.isNotEmpty() }
    }

    fun hasVisibleWindow(processId: Long): Boolean =
        NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(processId)

    /**
     * Takes the first group icon and walks its entries. For each entry that has zero in both `a()`
     * and `b()`, it collects the image resource found through `c()`, then returns the largest by
     * byte count, or null when none is found.
     */
    fun extractLargestPngIcon(iconFile: File): ByteArray? {
        val iconDir = Of.a(iconFile)
        val group = iconDir.g().a() ?: return null
        val icons = mutableListOf<ByteArray>()
        // 14 is the group icon resource type, 3 the single icon resource type
        val entry = Ot.a(group, 14).firstOrNull() ?: return null
        val icon = Oh.a(entry.b())
        for (i in 0 until icon.a()) {
            val header = icon.a(i)
            if (header.a() == 0 && header.b() == 0) {
                val data = Ot.a(group, 3, header.c())?.singleOrNull()
                if (data != null) {
                    // A PNG image is kept as it is. Any other image is given the fixed 22-byte
                    // prefix below before it joins the candidates.
                    if (data.b().isPngData()) icons += data.b()
                    else {
                        val bmpHeader = byteArrayOf(
                            0x0, 0x0, 0x1, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                            0x0, 0x0, 0x16, 0x0, 0x0, 0x0
                        )
                        icons += bmpHeader + data.b()
                    }
                }
            }
        }
        // Size is the only measure, so an image with a prefix competes by its total length, prefix
        // included.
        return icons.maxByOrNull { it.size }
    }

    /**
     * Writes three values under HKCU for the extension. The launch value is the quoted command
     * path followed by a fixed suffix. The method always returns true, whatever the writes did.
     */
    fun registerFileType(extension: String, command: File): Boolean {
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[75] + extension, "", strings[39] + extension + strings[74])
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[62] + extension, strings[61], strings[29])
        writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[62] + extension + strings[43], "", joinArguments(listOf(command.path)) + strings[19])
        return true
    }

    /**
     * Removes only the key built from strings[62] plus the extension. The value written by
     * registerFileType under the strings[75] path stays. Always returns true.
     */
    fun unregisterFileType(extension: String): Boolean {
        deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[62] + extension)
        return true
    }

    /**
     * Compares before writing, so repeated calls do not rewrite a value that already matches the
     * executable path plus its suffix.
     */
    fun ensureRegistryEntry() {
        if (!AppState.isWindows) return
        val executableToLaunch = AppState.executableFile.path + strings[47]
        // The read uses strings[63] as its path, while the write below uses strings[1].
        val currentValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[63], strings[99])
        if (currentValue != executableToLaunch) {
            writeRegistryString(RegistryHive.RegistryHive_HKCU, strings[1], strings[99], executableToLaunch)
        }
    }

    fun removeRegistryEntry() {
        if (!AppState.isWindows) return
        val currentValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[1], strings[99])
        // A read failure also returns "", so nothing is deleted when the value cannot be read.
        if (currentValue.isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[1], strings[99])
        }
    }

    fun isUnrestrictedEnvironment(): Boolean {
        // Off Windows this is always true and the native call is skipped.
        val result = !AppState.isWindows || NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
        return result
    }

    /**
     * Returns "" off Windows. On return, `length` holds the number of characters written, which is
     * used to trim the buffer. The buffer holds at most 260 characters.
     */
    fun getCurrentProcessPath(): String {
        if (!AppState.isWindows) return ""
        val processId = Kernel32.INSTANCE.GetCurrentProcessId()
        val process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, processId)
        val size = 260
        val buffer = CharArray(size)
        val length = IntByReference(buffer.size)
        Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, buffer, length)
        Kernel32.INSTANCE.CloseHandle(process)
        return String(buffer, 0, length.value)
    }

    /**
     * Off Windows this returns false without calling native code.
     */
    fun revealInExplorer(path: String) = if (AppState.isWindows) NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(path)) else false

    /**
     * Compares the first four bytes with the start of the PNG signature. The array must hold at
     * least four bytes.
     */
    fun ByteArray.isPngData() =
        this[0] == 0x89.toByte() && this[1] == 0x50.toByte() && this[2] == 0x4E.toByte() && this[3] == 0x47.toByte()

    /**
     * Evaluated on first access only, and the same instance is returned afterwards.
     */
    val charset: Charset by lazy { Charset.defaultCharset() }

    /** Builds the string table from its encoded segments. */
    private fun decodeStrings(count: Int): Array<String> {
        // Walks one blob with key 31, starting with a 15-character segment, and then a second blob
        // with key 4, starting with a 17-character segment. Each decoded segment fills the next
        // slot of the table.
        val table = arrayOfNulls<String>(count)
        var index = 0
        var blob = ""
        var length = blob.length
        var segmentLength = 15
        var key = 31
        var pos = -1
        // pos starts at -1 so that `pos++` lands on 0 at the first pass. On later passes it skips
        // the length character. Trace: take 0 to 15, so pos becomes 15; read the length from
        // blob[15]; the next segment starts at 16.
        while (true) {
            pos++
            table[index++] = decrypt(key, scramble(blob.substring(pos, pos + segmentLength)))
            pos += segmentLength
            if (pos < length) {
                // the char after each segment holds the length of the next one
                segmentLength = blob[pos].code
                continue
            }
            // Stops after the second blob. Otherwise it resets the blob, length and key and walks
            // again.
            if (key == 4) break
            blob = ""
            length = blob.length
            segmentLength = 17
            key = 4
            pos = -1
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Only a one-character segment is altered, by an XOR of its single character with 0x74. Longer
     * text is returned unchanged.
     */
    private fun scramble(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven characters. For example, index 8 gives 8 % 7 = 1, so
            // the mask is 114, and with key 4 the character is XORed with 4 xor 114 = 118.
            val mask = when (index % 7) {
                0 -> 61
                1 -> 114
                2 -> 93
                3 -> 86
                4 -> 29
                5 -> 94
                else -> 116
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern returns the shared JVM instance, so equal decoded strings are the same object.
        return String(chars).intern()
    }
}
