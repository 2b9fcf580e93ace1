/*
 * Collects Windows-specific operations in one singleton: quoting and launching command lines,
 * building an environment map from the user's environment block, managing a shortcut file, reading
 * and writing registry values, listing process image paths and pulling icon data out of an
 * executable. Most text constants come from the STRINGS table, which is filled when the object is
 * first touched, so every other property and method depends on that step finishing. The registry
 * helpers catch Win32Exception and return an empty result or nothing, and registerShellCommand,
 * registerApplication and their counterparts are built from those helpers. Several entry points
 * return early or a default when OsInfo.isWindows() is false.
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
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import org.a.a.a.Oe
import org.a.a.b.Og
import org.a.a.c.Os
import org.tinylog.a.W8

@Suppress("MemberVisibilityCanBePrivate")
object RegistryReader {
    // The string table is stored obfuscated and decoded once when the object is initialised.
    private val STRINGS: Array<String> = decodeStrings()

    // nShowCmd value SW_SHOWNORMAL
    private const val SW_SHOWNORMAL = 1

    /**
     * Object properties are initialised top to bottom, so this list and SHORTCUT_NAME must stay
     * below STRINGS; moved above it, they would index an array that is not yet set.
     */
    private val ENVIRONMENT_VARS = listOf(
        STRINGS[58], STRINGS[27], STRINGS[19], STRINGS[8], STRINGS[4], STRINGS[59], STRINGS[87], STRINGS[82],
        STRINGS[47], STRINGS[30], STRINGS[67], STRINGS[3], STRINGS[68], STRINGS[104], STRINGS[38], STRINGS[7],
        STRINGS[25], STRINGS[57], STRINGS[42], STRINGS[46], STRINGS[79], STRINGS[16], STRINGS[54]
    )

    /**
     * ensureShortcut and removeShortcut both use this name, so they create and delete the same
     * file.
     */
    private val SHORTCUT_NAME = STRINGS[39]

    /**
     * Charset.defaultCharset() is looked up on the first read of charset and then cached by the
     * lazy delegate.
     */
    private val stringCharset = lazy { Charset.defaultCharset() }
    val charset: Charset get() = stringCharset.value

    /**
     * Only space, double quote, newline and tab trigger quoting; an empty argument is handled
     * separately by quoteArgument.
     */
    private fun needsQuoting(arg: String): Boolean {
        return arg.contains(' ') || arg.contains('"') || arg.contains('\n') || arg.contains('\t')
    }

    /**
     * Wraps the argument in double quotes and counts each run of backslashes to decide how to emit
     * it. For example, a"b becomes "a\"b", and my dir\ becomes "my dir\\".
     */
    private fun quoteArgument(arg: String): String {
        if (arg.isEmpty()) return STRINGS[77]
        if (!needsQuoting(arg)) return arg

        return buildString {
            append('"')
            var i = 0
            while (i < arg.length) {
                var backslashCount = 0
                while (i < arg.length && arg[i] == '\\') {
                    backslashCount++
                    i++
                }
                when {
                    // The run reached the end, so the backslashes are doubled; without this, the
                    // last one would escape the closing quote.
                    i == arg.length -> {
                        // Double backslashes at end of string before closing quote
                        append("\\".repeat(backslashCount * 2))
                    }
                    // For one backslash before a quote this emits three backslashes and then the
                    // quote: two for the literal backslash and one to escape the quote.
                    arg[i] == '"' -> {
                        // Double backslashes and escape the quote
                        append("\\".repeat(backslashCount * 2 + 1))
                        append('"')
                    }
                    else -> {
                        // Keep backslashes as-is
                        append("\\".repeat(backslashCount))
                        append(arg[i])
                    }
                }
                // Steps past the character just handled; in the end-of-string case it moves i past
                // the length, which ends the loop.
                i++
            }
            append('"')
        }
    }

    @Suppress("unused")
    fun joinArguments(args: List<String>): String {
        // Each argument is quoted on its own and the results are joined by single spaces; an empty
        // list gives an empty string.
        return args.joinToString(separator = " ", transform = ::quoteArgument)
    }

    @Suppress("unused")
    fun runAsAdmin(file: File, args: List<String>, workingDirectory: File) {
        W8.i.b("${STRINGS[45]}${joinArguments(listOf(file.path) + args)}${STRINGS[80]}$workingDirectory")
        // The file path goes in as the target and only args as parameters, so the executable is
        // not repeated in the parameter string.
        Shell32.INSTANCE.ShellExecute(null, STRINGS[89], file.path, joinArguments(args), workingDirectory.path, SW_SHOWNORMAL)
    }

    /**
     * Counts 16-bit units up to the first zero unit, so the result is in chars, not bytes; "AB"
     * followed by a zero unit gives 2.
     */
    private fun Pointer.wideStrLength(): Int {
        var length = 0L
        while (this.getShort(2 * length) != 0.toShort()) {
            length++
        }
        return length.toInt()
    }

    /**
     * Opens the current process token, asks for that user's environment block and walks its
     * strings into an insertion-ordered map. The token handle and the block are released in the
     * finally, whether or not parsing fails.
     */
    private fun readUserEnvironmentBlock(): Map<String, String> {
        val hToken = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(),
                0x20008, // TOKEN_READ
                hToken
            )
        ) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val lpEnvironmentRef = PointerByReference()
        // With false as the last argument, CreateEnvironmentBlock builds the block without
        // inheriting the current process's variables.
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(lpEnvironmentRef, hToken.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val environment = LinkedHashMap<String, String>()
        try {
            var currentPointer = lpEnvironmentRef.value
            // The block holds NUL-terminated UTF-16 strings and ends with an empty one
            while (currentPointer.getShort(0) != 0.toShort()) {
                // For "A=1" the length is 3, so 6 bytes are read and the pointer then moves 8
                // bytes, skipping the terminating zero unit.
                val stringLength = currentPointer.wideStrLength()
                val byteArray = currentPointer.getByteArray(0, stringLength * Char.SIZE_BYTES)
                val string = byteArray.toString(Charsets.UTF_16LE)
                // Entries without '=' are passed to W8.i.d and left out of the map.
                if (!string.contains('=')) {
                    W8.i.d("${STRINGS[71]}$string")
                } else {
                    // Splits at the first '=', so a value may itself contain '='; a later entry
                    // with the same name overwrites an earlier one.
                    environment[string.substringBefore('=')] = string.substringAfter('=')
                }
                currentPointer = currentPointer.share((stringLength * Char.SIZE_BYTES + Char.SIZE_BYTES).toLong())
            }
        } finally {
            // Each release step has its own try, so a failing handle close does not stop the block
            // from being destroyed, and neither failure replaces the returned map.
            try {
                Kernel32Util.closeHandleRef(hToken)
            } catch (e: Throwable) {
                W8.i.d(e, "${STRINGS[56]}${e.message}")
            }
            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(lpEnvironmentRef.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            } catch (e: Throwable) {
                W8.i.d(e, "${STRINGS[40]}${e.message}")
            }
        }
        return environment
    }

    @Suppress("unused")
    fun getFilteredEnvironment(): Map<String, String> {
        // Starts from the user's environment block, then overwrites or adds only the names listed
        // in ENVIRONMENT_VARS with the current process's values. Other process variables are
        // dropped, and block entries not on the list keep their block values.
        val filteredUserVars = readUserEnvironmentBlock().toMutableMap()
        val entries = System.getenv()
        for ((key, value) in entries) {
            // This is a case-sensitive List lookup, so a name that differs from a list entry only
            // in case is not copied.
            if (key in ENVIRONMENT_VARS) {
                filteredUserVars[key] = value
            }
        }
        return filteredUserVars
    }

    private fun getStartMenuFolder() = File(Shell32Util.getKnownFolderPath(KnownFolders.o))

    /**
     * Writes a shortcut only when none exists with the same target and description. Every
     * Throwable is caught and passed to W8.i.d, so callers never see a failure.
     */
    @Suppress("unused")
    fun createShortcut(shortcutName: String, description: String, targetPath: String) {
        try {
            val startMenuFolder = getStartMenuFolder()
            startMenuFolder.resolveChild(STRINGS[43]).mkdirs()

            // A shortcutName that already names an existing file is used as is; otherwise the name
            // is resolved inside the known folder.
            val shortcutFile = File(shortcutName).takeIf { it.exists() } ?: startMenuFolder.resolveChild(shortcutName)

            val existingShortcut = readShortcut(shortcutFile)
            // Returning here avoids rewriting a shortcut that already points to targetPath with
            // the same description.
            if (existingShortcut != null && existingShortcut.target == targetPath && existingShortcut.description == description) {
                return
            }

            NativeInteropWin32.INSTANCE.createLnkFile(
                WString(shortcutFile.absolutePath),
                WString(targetPath),
                WString(description)
            )
        } catch (e: Throwable) {
            W8.i.d(e, "${STRINGS[86]}$targetPath")
        }
    }

    /**
     * deleteIfExists makes a missing file a no-op, but other I/O errors are not caught here and
     * reach the caller.
     */
    @Suppress("unused")
    fun deleteShortcut(shortcutName: String) {
        Files.deleteIfExists(getStartMenuFolder().resolveChild(shortcutName).toPath())
    }

    /**
     * Returns null when the file does not exist, when the target is null or empty, or when any
     * Throwable is thrown; a missing description falls back to STRINGS[93].
     */
    @Suppress("unused")
    fun readShortcut(shortcutFile: File): TargetDescription? {
        if (!shortcutFile.exists()) return null
        return try {
            val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(shortcutFile.absolutePath))
            val target = info.target?.toString()
            val description = info.description?.toString() ?: STRINGS[93]
            // Both values are turned into Strings before freeLnkInfo is called, and info is not
            // read after that call.
            NativeInteropWin32.INSTANCE.freeLnkInfo(info)
            if (target.isNullOrEmpty()) {
                null
            } else {
                TargetDescription(target, description)
            }
        } catch (e: Throwable) {
            W8.i.d(e, "${STRINGS[31]}$shortcutFile")
            null
        }
    }

    /**
     * Returns without doing anything off Windows; otherwise the shortcut targets
     * OsInfo.getBaseDirectory().
     */
    @Suppress("unused")
    fun ensureShortcut() {
        if (!OsInfo.isWindows()) return

        val toolboxBasePath = OsInfo.getBaseDirectory().path
        createShortcut(SHORTCUT_NAME, description = STRINGS[6], targetPath = toolboxBasePath)
    }

    @Suppress("unused")
    fun removeShortcut() {
        deleteShortcut(SHORTCUT_NAME)
    }

    /**
     * Builds the command string from the base directory and writes it only when the stored value
     * differs.
     */
    @Suppress("unused")
    fun registerShellCommand() {
        if (!OsInfo.isWindows()) return

        val toolboxBasePath = OsInfo.getBaseDirectory().path
        val commandStore = "$toolboxBasePath${STRINGS[35]}"

        val currentValue =
            readValue(RegistryHive.RegistryHive_HKCU, STRINGS[11], STRINGS[43])

        // readValue returns "" on any failure, so a missing key counts as a difference and leads
        // to a write.
        if (currentValue != commandStore) {
            writeValue(RegistryHive.RegistryHive_HKCU, STRINGS[11], STRINGS[43],
                commandStore)
        }
    }

    @Suppress("unused")
    fun unregisterShellCommand() {
        if (!OsInfo.isWindows()) return

        val currentValue =
            readValue(RegistryHive.RegistryHive_HKCU, STRINGS[13], STRINGS[70])
        // readValue returns "" both for an empty value and on failure, so either case skips the
        // delete.
        if (currentValue.isNotEmpty()) {
            deleteValue(RegistryHive.RegistryHive_HKCU, STRINGS[11], STRINGS[43])
        }
    }

    /**
     * Returns the value as a String, "" when the data is null, or "" after passing a
     * Win32Exception's message to W8.i.c.
     */
    @Suppress("unused")
    fun readValue(rootKey: RegistryHive, keyPath: String, valueName: String, use32BitView: Boolean = false): String {
        return try {
            val key = WinReg.HKEYByReference()

            // Open the key with read permission (KEY_READ) in the 32-bit (KEY_WOW64_32KEY) or 64-bit (KEY_WOW64_64KEY) view
            val securityMask = 0x20019 or (if (use32BitView) 0x200 else 0x100)
            // With use32BitView true the mask is 0x20019 | 0x200 = 0x20219; with false it is
            // 0x20119.
            val result = Advapi32.INSTANCE.RegOpenKeyEx(rootKey.hkey, keyPath, 0, securityMask, key)
            if (result != 0) throw Win32Exception(result)

            try {
                // The empty sub-key name reads valueName directly from the key that was just
                // opened.
                val registryData = Advapi32Util.registryGetValue(key.value, "", valueName)
                (registryData ?: "").toString()
            } finally {
                // The key is closed in finally, so it is released even when reading the value
                // throws.
                Advapi32Util.registryCloseKey(key.value)
            }
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[90]}${rootKey.name}\\$keyPath${STRINGS[95]}$valueName${STRINGS[92]}${e.message}")
            ""
        }
    }

    /**
     * Creates the key if needed, then sets a string value; a Win32Exception is passed to W8.i.c
     * and not rethrown, so callers cannot tell whether the write succeeded.
     */
    @Suppress("unused")
    fun writeValue(
        rootKey: RegistryHive,
        keyPath: String,
        valueName: String,
        value: String,
        use32BitView: Boolean = false,
    ) {
        try {
            // Unlike readValue, only the view flag is passed here, and it is used for both the
            // create and the set.
            val securityMask = if (use32BitView) 0x200 else 0x100
            Advapi32Util.registryCreateKey(rootKey.hkey, keyPath, securityMask)
            Advapi32Util.registrySetStringValue(rootKey.hkey, keyPath, valueName, value, securityMask)
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[101]}${rootKey.name}\\$keyPath${STRINGS[37]}$valueName${STRINGS[34]}${e.message}")
        }
    }

    /**
     * A Win32Exception is passed to W8.i.c, so a failed delete returns normally.
     */
    @Suppress("unused")
    fun deleteKey(rootKey: RegistryHive, keyPath: String) {
        try {
            Advapi32Util.registryDeleteKey(rootKey.hkey, keyPath)
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[88]}${rootKey.name}\\$keyPath${STRINGS[73]}${e.message}")
        }
    }

    /**
     * A Win32Exception is passed to W8.i.c, so a failed delete returns normally.
     */
    @Suppress("unused")
    fun deleteValue(rootKey: RegistryHive, keyPath: String, valueName: String) {
        try {
            Advapi32Util.registryDeleteValue(rootKey.hkey, keyPath, valueName)
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[5]}${rootKey.name}\\$keyPath${STRINGS[95]}$valueName${STRINGS[92]}${e.message}")
        }
    }

    /**
     * Returns the sub-key names; on failure the result is an empty list, the same as for a key
     * with no sub-keys.
     */
    @Suppress("unused")
    fun listKeys(rootKey: RegistryHive, keyPath: String, use32BitView: Boolean = false): List<String> {
        return try {
            val securityMask = if (use32BitView) 0x200 else 0x100
            Advapi32Util.registryGetKeys(rootKey.hkey, keyPath, securityMask).toList()
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[94]}${rootKey.name}\\$keyPath${STRINGS[73]}${e.message}")
            emptyList()
        }
    }

    /**
     * Only the value names (the map's keys) are returned; the data is not included.
     */
    @Suppress("unused")
    fun listValues(rootKey: RegistryHive, keyPath: String, use32BitView: Boolean = false): List<String> {
        return try {
            val securityMask = if (use32BitView) 0x200 else 0x100
            Advapi32Util.registryGetValues(rootKey.hkey, keyPath, securityMask).keys.toList()
        } catch (e: Win32Exception) {
            W8.i.c("${STRINGS[18]}${rootKey.name}\\$keyPath${STRINGS[91]}${e.message}")
            emptyList()
        }
    }

    /**
     * Returns an empty list off Windows or when process enumeration fails; otherwise it returns
     * distinct, non-empty image paths.
     */
    @Suppress("unused")
    fun listRunningProcessPaths(): List<String> {
        if (!OsInfo.isWindows()) {
            return emptyList()
        }

        // Room for 1024 process IDs; EnumProcesses gets the buffer size in bytes, 1024 * 4 = 4096.
        val pids = IntArray(1024)
        val pBytesReturned = IntArray(pids.size)
        // INSTANCE is nullable, so comparing with true treats a missing library the same as a
        // failed call.
        if (Win32Psapi.INSTANCE?.EnumProcesses(pids, pids.size * 4, pBytesReturned) != true) {
            return emptyList()
        }

        return pids
            .map {
                // Processes that cannot be opened give null and are removed by filterNotNull.
                Kernel32.INSTANCE.OpenProcess(
                    0x0410, // PROCESS_QUERY_INFORMATION | PROCESS_VM_READ
                    false,
                    it
                )
            }.filterNotNull()
            .map { processHandle ->
                val pathBuffer = CharArray(256)
                // The buffer starts zero-filled, so a failed query gives an empty string, which
                // the filter below removes.
                val sizeRef = IntByReference(pathBuffer.size)

                Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, pathBuffer, sizeRef)
                Kernel32.INSTANCE.CloseHandle(processHandle)
                // Native.toString stops at the first zero char; distinct() then keeps one entry
                // per path when several processes run the same executable.
                Native.toString(pathBuffer)
            }.distinct()
            .filter { it.isNotEmpty() }
    }

    /**
     * Delegates directly to the native call; there is no OS check here.
     */
    @Suppress("unused")
    fun processHasVisibleWindow(pId: Long) = NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pId)


    /**
     * Extracts icon image data from the icon group resource of a specified executable file
     * and returns the largest one. Only group entries whose first two fields are zero are used.
     * PNG images are returned as they are, other images are prefixed with an ICO file header.
     *
     * @param executableFile The executable file to extract the icon from.
     * @return A `ByteArray` containing the image data of the largest icon, or `null` if no
     *         icon is found in the executable.
     */
    @Suppress("unused")
    fun extractLargestIcon(executableFile: File): ByteArray? {
        val file = Oe.a(executableFile)
        // A null from file.g().a() ends the method with null before any resource is read.
        val resourceDirectory = file.g().a() ?: return null

        val resources = mutableListOf<ByteArray>()

        // Only the first result of Os.a(resourceDirectory, 14) is examined; if there is none,
        // resources stays empty and the method returns null.
        Os.a(resourceDirectory, 14).firstOrNull()?.let { iconGroup ->
            val iconGroupIterator = Og.a(iconGroup.b())
            for (i in 0 until iconGroupIterator.a()) {
                val resGicon = iconGroupIterator.a(i)
                if (resGicon.a() == 0 && resGicon.b() == 0) {
                    // Only the last element of the lookup for each entry is kept.
                    Os.a(resourceDirectory, 3, resGicon.c()).orEmpty().lastOrNull()?.let {
                        if (isPngData(it.b())) {
                            resources.add(it.b())
                        } else {
                            // ICO header with a single directory entry whose image data starts at offset 22
                            val header = byteArrayOf(
                                0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x16, 0x00, 0x00, 0x00
                            )
                            resources.add(header + it.b())
                        }
                    }
                }
            }
        }

        // Picks the entry with the most bytes; on a tie, maxByOrNull keeps the first one added.
        return resources.maxByOrNull { it.size }
    }

    @Suppress("unused")
    fun registerApplication(executableName: String, executableFile: File): Boolean {
        writeValue(
            RegistryHive.RegistryHive_HKCU,
            "${STRINGS[103]}$executableName",
            "",
            "${STRINGS[74]}$executableName${STRINGS[51]}"
        )
        // The next two writes share the STRINGS[83] + executableName base path; the empty value
        // name used above and below sets a key's default value.
        writeValue(
            RegistryHive.RegistryHive_HKCU,
            "${STRINGS[83]}$executableName",
            STRINGS[12],
            STRINGS[97]
        )
        // The executable path is quoted only when it needs it, and STRINGS[62] is appended after
        // it.
        writeValue(
            RegistryHive.RegistryHive_HKCU,
            "${STRINGS[83]}$executableName${STRINGS[81]}",
            "",
            "${joinArguments(listOf(executableFile.path))}${STRINGS[62]}"
        )
        return true
    }

    /**
     * Removes the key under STRINGS[83] + executableName and returns true even if deleteKey fails.
     */
    @Suppress("unused")
    fun unregisterApplication(executableName: String): Boolean {
        deleteKey(RegistryHive.RegistryHive_HKCU, "${STRINGS[83]}$executableName")
        return true
    }

    /**
     * Returns true off Windows; on Windows the native call decides.
     */
    @Suppress("unused")
    fun isConnectionAllowed(): Boolean {
        return if (OsInfo.isWindows()) NativeInteropWin32.INSTANCE.isUnrestrictedConnection() else true
    }

    /**
     * Opens the current process, reads its full image path and returns "" off Windows.
     */
    @Suppress("unused")
    fun getCurrentProcessPath(): String {
        return if (OsInfo.isWindows()) {
            val pid = Kernel32.INSTANCE.GetCurrentProcessId()
            val processHandle = Kernel32.INSTANCE.OpenProcess(0x0400 /* PROCESS_QUERY_INFORMATION */, false, pid)
            val pathBuffer = CharArray(260)
            val sizeRef = IntByReference(pathBuffer.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, pathBuffer, sizeRef)
            Kernel32.INSTANCE.CloseHandle(processHandle)
            // QueryFullProcessImageName stores the number of chars written in sizeRef, so the
            // string is cut to exactly that length.
            String(pathBuffer, 0, sizeRef.value)
        } else {
            ""
        }
    }

    /**
     * Returns false off Windows; otherwise it returns whatever the native call reports.
     */
    @Suppress("unused")
    fun revealInExplorer(path: String): Boolean {
        return if (OsInfo.isWindows()) {
            return NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(path))
        } else {
            false
        }
    }

    /**
     * Compares the first four bytes with the start of the PNG signature; the data must be at least
     * four bytes long, or the indexing throws.
     */
    fun isPngData(data: ByteArray): Boolean {
        return data[0] == 0x89.toByte() && data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()
    }

    /**
     * Fills a 105-slot table from two segments, with the second starting at the index where the
     * first stopped. The unchecked cast relies on every slot being set.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(105)
        val index = decodeSegment("", 9, 125, table, 0)
        decodeSegment("", 17, 49, table, index)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each chunk is followed by a char holding the length of the next chunk
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        // Decodes a chunk of length chars, then reads the char that follows it as the length of
        // the next chunk; this repeats until the data is used up, and the method returns the next
        // free table index.
        var index = start
        var length = firstLength
        var position = 0
        while (true) {
            table[index++] = decodeString(key, toChars(data.substring(position, position + length)))
            position += length
            if (position >= data.length) return index
            length = data[position].code
            position++
        }
    }

    /**
     * A chunk shorter than two chars gets one extra XOR on its only char before decodeString runs.
     */
    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x65).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key combined with a mask that cycles through seven values by position,
     * then interns the result so equal strings share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 72
                1 -> 17
                2 -> 103
                3 -> 29
                4 -> 45
                5 -> 13
                else -> 101
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
