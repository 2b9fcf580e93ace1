/*
 * Windows helpers for the rest of the program: launching files through the shell, building a
 * child-process environment, maintaining .lnk shortcuts including one for startup, reading and
 * writing the registry for autostart and shell-handler entries, listing running process images and
 * pulling an icon out of an executable. Most text comes from the strings array by index, filled
 * once when the object initializes. Autostart and handler registration are built on
 * readRegistryValue and writeRegistryValue, and the startup shortcut on createShortcut and
 * readShortcut. Several operations catch their failures and pass them to W7.i instead of throwing,
 * so callers see empty results or nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.d_2
import com.sun.jna.platform.win32.i
import com.sun.jna.platform.win32.j
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rw
import com.sun.jna.platform.win32.ry
import com.sun.jna.platform.win32.rz
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import org.a.a.N5
import org.a.a.a.Od
import org.a.a.b.Of
import org.a.a.c.Or
import org.tinylog.a.W7

object WindowsSystemHelper {
    /**
     * Declared first because every later property initializer and the init block index into it;
     * moving it below them would read an uninitialized array.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The init block overwrites this with strings[27], so that is the value createStartupShortcut
     * and deleteStartupShortcut use.
     */
    private var startupShortcutName: String = strings[7]

    private val showNormal = 1

    // Variables of the current process that override the user's default environment
    private val inheritedVariables: List<String> = listOf(
        strings[85], strings[34], strings[22], strings[26], strings[89], strings[94], strings[92], strings[59],
        strings[29], strings[20], strings[10], strings[4], strings[60], strings[86], strings[82], strings[46],
        strings[32], strings[67], strings[3], strings[68], strings[102], strings[37], strings[9]
    )

    init {
        startupShortcutName = strings[27]
    }

    /**
     * Resolved on first access and then cached.
     */
    val charset: Charset by lazy { Charset.defaultCharset() }

    /**
     * Fills all 103 slots from two blocks, the second starting at the index the first returns; the
     * unchecked cast relies on both blocks together filling every slot.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(103)
        var index = decodeBlock("", 11, 76, decoded, 0)
        index = decodeBlock("", 9, 88, decoded, index)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // A block is a run of chunks; the first chunk has a fixed length, each following one is preceded by a char holding its length
    private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var position = 0
        while (true) {
            target[index++] = decodeChunk(key, prepareChunk(block.substring(position, position + length)))
            position += length
            // Reaching the end of the block ends it; the returned index is the next free slot for
            // the following block.
            if (position >= block.length) {
                return index
            }
            // The next chunk's length is the code of the char at position, and that char is
            // skipped. Example: after an 11-char first chunk, a char of code 5 at offset 11 makes
            // the next chunk offsets 12 to 16.
            length = block[position].code
            position++
        }
    }

    private fun prepareChunk(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-char chunk gets this extra XOR with 0xc before decodeChunk.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        // Each char is XORed with key xor a mask that cycles over seven values by position.
        // Example: key 76 at index 0 uses mask 9, so the char is XORed with 69; index 7 reuses
        // mask 9.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 9
                1 -> 20
                2 -> 47
                3 -> 92
                4 -> 118
                5 -> 1
                else -> 12
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interned, so equal decoded values share one instance.
        return String(chars).intern()
    }

    private fun needsQuoting(s: String): Boolean {
        return s.contains(' ') || s.contains('"') || s.contains('\n') || s.contains('\t')
    }

    // Quotes a single command line argument following the Windows argv escaping rules
    private fun quoteArgument(str: String): String {
        // An empty argument yields strings[18], not an empty token.
        if (str.isEmpty()) {
            return strings[18]
        }
        // Arguments without space, double quote, newline or tab pass through unchanged; others are
        // wrapped in double quotes, so a b becomes "a b".
        if (!needsQuoting(str)) {
            return str
        }
        val sb = StringBuilder()
        sb.append('"')
        val length = str.length
        var i = 0
        while (i < length) {
            // Counts a run of backslashes, then branches on what ends it: the string's end, a
            // double quote, or any other char.
            var backslashes = 0
            while (i < length && str[i] == '\\') {
                backslashes++
                i++
            }
            if (i == length) {
                sb.append("".repeat(backslashes * 2))
                break
            }
            if (str[i] == '"') {
                sb.append("".repeat(backslashes * 2 + 1))
                sb.append('"')
            } else {
                sb.append("".repeat(backslashes))
                sb.append(str[i])
            }
            i++
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * Each element is quoted on its own and joined with single spaces.
     */
    fun joinCommandLine(list: List<String>): String {
        return list.joinToString(" ") { quoteArgument(it) }
    }

    fun shellExecute(file: File, args: List<String>, workingDir: File) {
        // The text passed to W7.i.b lists the file path first, but ShellExecute gets the file
        // separately and only args as its parameter string.
        W7.i.b(strings[11] + joinCommandLine(listOf(file.path) + args) + strings[93] + workingDir)
        Shell32.INSTANCE.ShellExecute(null, strings[15], file.path, joinCommandLine(args), workingDir.path, showNormal)
    }

    private fun wideStringLength(pointer: Pointer): Int {
        var length = 0L
        // Counts UTF-16 units up to the first zero short, reading two bytes per step. Example: a
        // buffer holding A, B, 0 returns 2.
        while (pointer.getShort(length * 2) != 0.toShort()) {
            length++
        }
        return length.toInt()
    }

    /**
     * Builds the default environment for the current process token and copies each NAME=value
     * entry into an insertion-ordered map.
     */
    private fun readUserEnvironment(): Map<String, String> {
        val token = i()
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), 131080, token)) {
            // Nothing has been allocated yet, so this throw needs no cleanup.
            throw d_2(Kernel32.INSTANCE.GetLastError())
        }
        val environmentRef = PointerByReference()
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(environmentRef, token.a(), false)) {
            throw d_2(Kernel32.INSTANCE.GetLastError())
        }
        val result = LinkedHashMap<String, String>()
        try {
            // The block is a sequence of null-terminated wide strings ending with an empty one
            var tpBlock = environmentRef.value
            while (tpBlock.getShort(0L) != 0.toShort()) {
                val len = wideStringLength(tpBlock)
                val blockData = String(tpBlock.getByteArray(0L, len * 2), Charsets.UTF_16LE)
                // Entries without '=' go to W7.i.d and are skipped; others split at the first '=',
                // so A=b=c gives key A and value b=c, and a repeated name keeps its last value.
                if (!blockData.contains('=')) {
                    W7.i.d(strings[96] + blockData)
                } else {
                    result[blockData.substringBefore('=')] = blockData.substringAfter('=')
                }
                // Advances past the string and its two-byte terminator.
                tpBlock = tpBlock.share((len * 2 + 2).toLong())
            }
        } catch (e: Throwable) {
            // On any failure the token and block are still released, cleanup errors only go to
            // W7.i.d, and the original Throwable is rethrown.
            val closeMessage = strings[62]
            try {
                ry.a(token)
            } catch (e1: Throwable) {
                W7.i.d(e1, closeMessage + e1.message)
            }
            val destroyMessage = strings[62]
            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentRef.value)) {
                    throw d_2(Kernel32.INSTANCE.GetLastError())
                }
            } catch (e1: Throwable) {
                W7.i.d(e1, destroyMessage + e1.message)
            }
            throw e
        }
        // Normal path: the same two releases, with errors passed to W7.i.d and not thrown.
        val closeMessage = strings[81]
        try {
            ry.a(token)
        } catch (e: Throwable) {
            W7.i.d(e, closeMessage + e.message)
        }
        val destroyMessage = strings[62]
        try {
            if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentRef.value)) {
                throw d_2(Kernel32.INSTANCE.GetLastError())
            }
        } catch (e: Throwable) {
            W7.i.d(e, destroyMessage + e.message)
        }
        return result
    }

    fun getProcessEnvironment(): Map<String, String> {
        // Starts from the user's default environment and overlays current-process values only for
        // names in inheritedVariables, compared exactly and case-sensitively. Other process
        // variables are dropped, and a listed name absent from the process keeps its default
        // value.
        val result = readUserEnvironment().toMutableMap()
        for ((varName, varValue) in System.getenv()) {
            if (inheritedVariables.contains(varName)) {
                result[varName] = varValue
            }
        }
        return result
    }

    private fun getShellFolder(): File {
        return File(rA.a(rz.o))
    }

    fun createShortcut(name: String, description: String, target: String) {
        try {
            val folder = getShellFolder()
            // Creates the strings[76] child of the folder before the shortcut is written.
            childFile(folder, strings[76]).mkdirs()
            val shortcutFile = childFile(folder, name)
            val shortcutInfo = readShortcut(shortcutFile)
            // An existing shortcut whose target and description both match is left untouched, so
            // repeated calls do not rewrite it.
            if (shortcutInfo != null && shortcutInfo.target == target && shortcutInfo.description == description) {
                return
            }
            NativeInteropWin32.INSTANCE.createLnkFile(
                WString(shortcutFile.absolutePath), WString(target), WString(description)
            )
        } catch (t: Throwable) {
            // Any failure goes to W7.i.d together with the target and is not rethrown.
            W7.i.d(t, strings[2] + target)
        }
    }

    fun deleteShortcut(shortcutName: String) {
        Files.deleteIfExists(childFile(getShellFolder(), shortcutName).toPath())
    }

    /**
     * Returns null when the file is missing, has no target, or cannot be read; a missing
     * description becomes strings[19].
     */
    fun readShortcut(shortcutFile: File): ShortcutInfo? {
        if (!shortcutFile.exists()) {
            return null
        }
        return try {
            val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(shortcutFile.absolutePath))
            // Both values are converted to Kotlin strings before freeLnkInfo(info) runs, so
            // nothing is read from info afterwards.
            val target = info.target?.toString()
            val description = info.description?.toString() ?: strings[19]
            NativeInteropWin32.INSTANCE.freeLnkInfo(info)
            if (!target.isNullOrEmpty()) ShortcutInfo(target, description) else null
        } catch (t: Throwable) {
            W7.i.d(t, strings[28] + shortcutFile)
            null
        }
    }

    fun createStartupShortcut() {
        if (!Platform.isWindows()) {
            return
        }
        // The running executable becomes the shortcut target, so createShortcut skips the write
        // while the path and description are unchanged.
        val thisProcessPath = Platform.currentExecutable()
        createShortcut(startupShortcutName, strings[66], thisProcessPath.path)
    }

    fun deleteStartupShortcut() {
        // Has no platform check; a missing file is not an error because deleteIfExists is used.
        deleteShortcut(startupShortcutName)
    }

    fun registerAutostart() {
        if (!Platform.isWindows()) {
            return
        }
        val thisProcessPath = Platform.currentExecutable()
        // The stored value is the executable path plus the strings[57] suffix.
        val processPathString = "" + thisProcessPath.path + strings[57]
        // readRegistryValue gives an empty string when the value is missing or unreadable, so that
        // case differs from processPathString and triggers the write; an equal value is not
        // rewritten.
        if (readRegistryValue(RegistryHive.RegistryHive_HKCU, strings[12], strings[77]) != processPathString) {
            writeRegistryValue(RegistryHive.RegistryHive_HKCU, strings[12], strings[77], processPathString)
        }
    }

    fun unregisterAutostart() {
        if (!Platform.isWindows()) {
            return
        }
        // Deletes only when the read returns a non-empty value; since read failures also give an
        // empty string, an unreadable value is left in place.
        if (readRegistryValue(RegistryHive.RegistryHive_HKCU, strings[65], strings[77]).isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[12], strings[77])
        }
    }

    /**
     * Returns an empty string when opening or reading fails with d_2 or the value is null; other
     * Throwables propagate.
     */
    fun readRegistryValue(root: RegistryHive, key: String, name: String, useSandbox: Boolean = false): String {
        return try {
            val keyHandle = j()
            val result = Advapi32.INSTANCE.RegOpenKeyEx(
                root.handle, key, 0, 0x20019 or (if (useSandbox) 512 else 256), keyHandle
            )
            if (result != 0) {
                throw d_2(result)
            }
            try {
                (rw.a(keyHandle.a(), "", name) ?: "").toString()
            } finally {
                // Runs in finally, so the opened handle goes to rw.b whether or not the read
                // succeeds.
                rw.b(keyHandle.a())
            }
        } catch (e: d_2) {
            W7.i.c(strings[91] + root.name + '\\' + key + strings[55] + name + strings[5] + e.message)
            ""
        }
    }

    fun writeRegistryValue(root: RegistryHive, key: String, name: String, value: String, useSandbox: Boolean = false) {
        try {
            val sandbox = if (useSandbox) 512 else 256
            // The key-level call comes before the value write; a d_2 from either goes to W7.i.c
            // and is not rethrown, so callers cannot see the failure.
            rw.a(root.handle, key, sandbox)
            rw.a(root.handle, key, name, value, sandbox)
        } catch (e: d_2) {
            W7.i.c(strings[73] + root.name + '\\' + key + strings[69] + name + strings[78] + e.message)
        }
    }

    fun deleteRegistryValue(root: RegistryHive, key: String, name: String) {
        try {
            // Takes no useSandbox flag, unlike the read and write methods.
            rw.c(root.handle, key, name)
        } catch (e: d_2) {
            W7.i.c(strings[24] + root.name + '\\' + key + strings[55] + name + strings[5] + e.message)
        }
    }

    fun listRegistrySubkeys(root: RegistryHive, key: String, useSandbox: Boolean = false): List<String> {
        return try {
            rw.b(root.handle, key, if (useSandbox) 512 else 256).toList()
        } catch (e: d_2) {
            W7.i.c(strings[100] + root.name + '\\' + key + strings[8] + e.message)
            emptyList()
        }
    }

    fun listRegistryValues(root: RegistryHive, key: String, useSandbox: Boolean = false): List<String> {
        return try {
            // Returns the names of the map's entries, not their data; an empty list on d_2.
            rw.c(root.handle, key, if (useSandbox) 512 else 256).keys.toList()
        } catch (e: d_2) {
            W7.i.c(strings[98] + root.name + '\\' + key + strings[52] + e.message)
            emptyList()
        }
    }

    fun getRunningProcessPaths(): List<String> {
        if (!Platform.isWindows()) {
            return emptyList()
        }
        // Room for 1024 process ids; the byte size passed is size * 4 because each id is an Int.
        val size = 1024
        val processes = IntArray(size)
        val bytesNeeded = IntArray(size)
        if (Win32Psapi.INSTANCE != null && Win32Psapi.INSTANCE!!.EnumProcesses(processes, size * 4, bytesNeeded)) {
            val kernel = Kernel32.INSTANCE
            // All 1024 slots are mapped, including ones EnumProcesses left at 0; handles
            // OpenProcess cannot open come back null and are dropped.
            return processes.map { kernel.OpenProcess(1040, false, it) }
                .filterNotNull()
                .map { process ->
                    val name = CharArray(256)
                    // The result of the query is not checked; a buffer left zeroed becomes an
                    // empty string, removed by the final filter after distinct merges repeated
                    // paths.
                    kernel.QueryFullProcessImageName(process, 0, name, IntByReference(256))
                    kernel.CloseHandle(process)
                    Native.toString(name)
                }
                .distinct()
                .filter { it.isNotEmpty() }
        }
        return emptyList()
    }

    fun hasVisibleWindow(processId: Long): Boolean {
        return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(processId)
    }

    fun extractIcon(file: File): ByteArray? {
        val pe = Od.a(file)
        // Returns null when the file yields no resources or no resource of kind 14.
        val resources = pe.g().a() ?: return null
        val icons = ArrayList<ByteArray>()
        val groupResource = Or.a(resources, 14).firstOrNull() ?: return null
        val group = Of.a(groupResource.b())
        val count = group.a()
        for (index in 0 until count) {
            val entry = group.a(index)
            // Only entries with a() and b() both 0 are used, and only when exactly one matching
            // resource of kind 3 exists for entry.c().
            if (entry.a() == 0 && entry.b() == 0) {
                val images = Or.a(resources, 3, entry.c()) ?: arrayOf<N5>()
                val image = images.singleOrNull()
                if (image != null) {
                    if (isPng(image.b())) {
                        icons.add(image.b())
                    } else {
                        // Single-entry ICO header whose image data starts right after it at offset 22
                        val header = byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0)
                        icons.add(header + image.b())
                    }
                }
            }
        }
        // Keeps the largest candidate by byte count; null when none qualified.
        return icons.maxByOrNull { it.size }
    }

    /**
     * Writes three values under HKCU; returns true in every case because writeRegistryValue never
     * throws d_2 to its caller.
     */
    fun registerShellHandler(name: String, executable: File): Boolean {
        writeRegistryValue(
            RegistryHive.RegistryHive_HKCU, strings[53] + name, "",
            strings[38] + name + strings[35]
        )
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, strings[6] + name, strings[1], strings[97])
        writeRegistryValue(
            RegistryHive.RegistryHive_HKCU, strings[6] + name + strings[51], "",
            joinCommandLine(listOf(executable.path)) + strings[48]
        )
        return true
    }

    fun isConnectionUnrestricted(): Boolean {
        // Non-Windows platforms always count as unrestricted.
        if (Platform.isWindows()) {
            if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
                return false
            }
        }
        return true
    }

    fun getCurrentProcessPath(): String {
        return if (Platform.isWindows()) {
            val pid = Kernel32.INSTANCE.GetCurrentProcessId()
            val process = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
            val name = CharArray(260)
            // size starts as the buffer capacity and the call replaces it with the number of chars
            // written, which bounds the returned string.
            val size = IntByReference(name.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, name, size)
            Kernel32.INSTANCE.CloseHandle(process)
            String(name, 0, size.value)
        } else {
            ""
        }
    }

    fun openExplorerAndSelect(fullFilename: String): Boolean {
        return if (Platform.isWindows()) NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(fullFilename)) else false
    }

    fun isPng(data: ByteArray): Boolean {
        // Needs at least four bytes; shorter arrays throw ArrayIndexOutOfBoundsException. The four
        // values are the first bytes of the PNG signature.
        return data[0] == 137.toByte() && data[1] == 80.toByte() && data[2] == 78.toByte() && data[3] == 71.toByte()
    }
}
