/*
 * Wraps Windows-facing operations behind one object: launching files through the shell, building a
 * user environment map, reading and writing .lnk shortcuts and registry values, listing running
 * process images, and pulling an icon out of an executable's resources. Log messages and most
 * registry paths and value names come from the strings table, which is filled when the object
 * initializes, so it must be ready before any property that reads it. Shortcut and
 * application-registration methods delegate to the generic registry and shortcut helpers further
 * down. Many failures are logged and turned into empty, null or no-op results rather than thrown.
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
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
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

object FileContentUtils {
    // Decoded string table, must be initialized before everything else
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
        // Holds 103 slots; decodeBlob writes entries one after another from a running index, so
        // both blobs together must yield at most 103 chunks.
        val result = Array(103) { "" }
        var count = 0
        // The second blob continues at the index where the first stopped, so the order of these
        // two calls fixes which index each decoded entry gets.
        count = decodeBlob("", 11, 120, result, count)
        decodeBlob("", 17, 73, result, count)
        return result
    }

    // Splits a blob into length-prefixed chunks and decodes each of them
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
        // The first chunk's length comes from firstLength. After each chunk, the next character
        // holds the following chunk's length as its char code. Starting at -1 lets the
        // pre-increment skip that length character. For example, with firstLength 3, chunk 0 spans
        // indices 0..2, position becomes 3, the length is read from index 3, and the next chunk
        // starts at 4.
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            position++
            out[count++] = unscramble(key, prepareChunk(blob.substring(position, position + length)))
            position += length
            if (position >= blob.length) return count
            // The loop's increment then steps past this length character before the next substring
            // is taken.
            length = blob[position].code
        }
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-character chunks get this extra XOR with 0x63 before the shared unscramble
        // pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x63).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 characters and is combined with the per-blob key. For key
            // 120, the character at index 1 is XORed with 120 xor 42 = 82, and index 8 uses the
            // same mask again.
            val mask = when (index % 7) {
                0 -> 10
                1 -> 42
                2 -> 43
                3 -> 89
                4 -> 84
                5 -> 116
                else -> 99
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning returns the canonical String instance for each decoded entry.
        return String(chars).intern()
    }

    /**
     * Only space, double quote, newline and tab force quoting; an argument without them is
     * returned as is, backslashes included.
     */
    private fun needsQuoting(arg: String): Boolean {
        return arg.contains(' ') || arg.contains('"') || arg.contains('\n') || arg.contains('\t')
    }
    private fun quoteArgument(arg: String): String {
        // Wrap in quotes if the string contains spaces or double quotes
        if (arg.isEmpty()) return strings[84]
        if (!needsQuoting(arg)) return arg // no quoting needed

        // Backslashes matter only before a quote or the closing quote, so each run is counted and
        // then emitted based on what follows it. For example, a\"b gives "a\\\"b" (1*2+1 = 3
        // backslashes), and C:\my dir\ gives "C:\my dir\\", so the closing quote stays unescaped.
        val result = StringBuilder()
        result.append('"')
        var i = 0
        while (i < arg.length) {
            var numSlashes = 0
            // Count backslashes
            while (i < arg.length && arg[i] == '\\') {
                numSlashes++
                i++
            }
            if (i == arg.length) {
                // If backslashes are at the end, double them
                repeat(numSlashes * 2) { result.append('\\') }
                break
            } else if (arg[i] == '"') {
                // If we hit a double quote, double the backslashes and add escaped quote
                repeat(numSlashes * 2 + 1) { result.append('\\') }
                result.append('"')
            } else {
                // Otherwise, just add the backslashes
                repeat(numSlashes) { result.append('\\') }
                result.append(arg[i])
            }
            // Moves past the character just handled; the backslash run before it was already
            // consumed by the inner loop.
            i++
        }
        result.append('"')
        return result.toString()
    }

    /**
     * Each argument is quoted on its own and the results are joined with single spaces, so the
     * backslash and quote rules above apply to every list element separately.
     */
    fun joinArguments(arguments: List<String>): String =
        arguments.joinToString(" ") { quoteArgument(it) }

    /**
     * The path goes into lpFile and only the remaining arguments into lpParameters, so the file
     * must not also appear in arguments; the log line shows both together. ShellExecute's return
     * value is not checked, so this method returns normally whatever the shell does.
     */
    fun shellExecute(file: File, arguments: List<String>, workDir: File) {
        W7.i.b("${strings[77]}${joinArguments(listOf(file.toString()) + arguments)}${strings[1]}$workDir")
        val SW_SHOWNORMAL = 1
        Shell32.INSTANCE.ShellExecute(
            null, // hwnd
            strings[6], // lpOperation
            file.toString(), // lpFile
            joinArguments(arguments), // lpParameters
            workDir.toString(), // lpDirectory
            SW_SHOWNORMAL // nShowCmd
        )
    }

    // Number of UTF-16 characters before the terminating zero
    private fun Pointer.wStringLength(): Int {
        // Reads two bytes per step, so offsets are length * 2; the memory must contain a zero
        // UTF-16 unit or the scan runs on.
        var length = 0L
        while (this.getShort(length * 2) != 0.toShort()) {
            length++
        }
        return length.toInt()
    }

    /**
     * In getFilteredEnvironment, these names from the JVM's environment override values from the
     * user's default environment block. Names are matched exactly and case-sensitively; unlisted
     * variables come only from the block.
     */
    private val allowedEnvNames = listOf(
        strings[76],
        strings[34],
        strings[50],
        strings[98],
        strings[96],
        strings[43],
        strings[51],
        strings[13],
        strings[65],
        strings[0],
        strings[90],
        strings[37],
        strings[19],
        strings[80],
        strings[93],
        strings[81],
        strings[102],
        strings[86],
        strings[25],
        strings[60],
        strings[70],
        strings[48],
        strings[91],
    )

    /**
     * Resolved on the first getCharset call and cached after that.
     */
    private val lazyCharset = lazy {
        Charset.defaultCharset()
    }

    /**
     * Opens the current process token with READ_CONTROL | TOKEN_QUERY and asks for that user's
     * default environment block. Passing false means this process's own variables are not
     * inherited into the block. The block is then parsed into a map.
     */
    private fun getUserEnvironment(): Map<String, String> {
        val pHToken = WinNT.HANDLEByReference()
        val success =
            Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(),
                0x00020000 or 8,
                pHToken
            )
        if (!success) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val pEnvironmentBlock = PointerByReference()
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(pEnvironmentBlock, pHToken.value, false)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
        val result = mutableMapOf<String, String>()
        try {
            // The block is a run of zero-terminated UTF-16 strings ended by an empty one, so a
            // zero first unit marks the end.
            var current: Pointer = pEnvironmentBlock.value
            while (true) {
                val c = current.getShort(0)
                if (c == 0.toShort()) {
                    break
                }

                // The read excludes the terminator. For example, A=1 has size 3, so 6 bytes are
                // read and the next entry starts 8 bytes further on.
                val size = current.wStringLength()
                val bytes = current.getByteArray(0, size * 2)
                val value = String(bytes, Charsets.UTF_16LE)
                // Entries without '=' are logged and skipped rather than stored with an empty
                // value.
                if (!value.contains('=')) {
                    W7.i.d("${strings[39]}$value")
                } else {
                    // The split happens at the first '=' only, so values may contain '='; a
                    // repeated key keeps the later value.
                    val key = value.substringBefore('=')
                    result[key] = value.substringAfter('=')
                }

                current = current.share((size * 2 + 2).toLong())
            }
        } finally {
            // Both cleanup steps run inside finally, so the token reference and the environment
            // block are handed over even when parsing throws.
            runIgnoreExceptions(strings[78]) { ry.a(pHToken) }
            runIgnoreExceptions(strings[22]) {
                val success2 = Win32Userenv.INSTANCE.DestroyEnvironmentBlock(pEnvironmentBlock.value)
                if (!success2) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            }
        }
        return result
    }

    /**
     * Starts from the user's default environment and overlays whitelisted variables from this
     * process. Exceptions from getUserEnvironment reach the caller.
     */
    fun getFilteredEnvironment(): Map<String, String> =
        getUserEnvironment().toMutableMap().also { map ->
            System.getenv().forEach { (key, value) ->
                if (key in allowedEnvNames) {
                    map[key] = value
                }
            }
        }

    /**
     * Shared by updateRunRegistryEntry and removeRunRegistryEntry, so both act on the same
     * shortcut file.
     */
    private val shortcutFileName = strings[54]
    private fun getShortcutDirectory(): File =
        File(rA.a(rz.o))

    fun createShortcut(name: String, text: String, target: String) {
        try {
            val shortcutDir = getShortcutDirectory()
            // mkdirs returns false when the directory already exists, and that result is not
            // checked.
            shortcutDir.resolveChild(strings[71]).mkdirs()

            val lnkFile = shortcutDir.resolveChild(name)
            val existing = readShortcut(lnkFile)
            // readShortcut returns null for a missing or unreadable file; both comparisons are
            // then false and the shortcut is written. When target and description already match,
            // the file is left alone.
            if (existing?.target == target && existing?.description == text) {
                // already correct:
                return
            }
            NativeInteropWin32.INSTANCE.createLnkFile(
                WString(lnkFile.absolutePath),
                WString(target),
                WString(text)
            )
        } catch (e: Throwable) {
            // Any failure, including in the native call, is logged with the target and not
            // rethrown.
            W7.i.d(e, "${strings[30]}$target")
        }
    }

    /**
     * A missing file is not an error here; other I/O failures propagate, unlike in createShortcut.
     */
    fun deleteShortcut(name: String) {
        val shortcutDir = getShortcutDirectory()

        val lnkFile = shortcutDir.resolveChild(name)
        Files.deleteIfExists(lnkFile.toPath())
    }


    fun readShortcut(lnk: File): TargetDescriptor? {
        if (!lnk.exists())
            return null

        return try {
            // Both fields must be converted to Kotlin strings before freeLnkInfo releases the
            // native structure.
            val infoStruct = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnk.absolutePath))

            val target = infoStruct.target?.toString()
            // A missing description falls back to a fixed table entry, but an empty or missing
            // target makes the whole result null.
            val description = infoStruct.description?.toString() ?: strings[88]
            NativeInteropWin32.INSTANCE.freeLnkInfo(infoStruct)

            if (target.isNullOrEmpty()) {
                null
            } else {
                TargetDescriptor(target, description)
            }
        } catch (e: Throwable) {
            W7.i.d(e, "${strings[24]}$lnk")
            null
        }
    }

    /**
     * Works through a shortcut rather than the registry: it points shortcutFileName at the home
     * directory path, with a fixed description.
     */
    fun updateRunRegistryEntry() {
        if (!PlatformInfo.isWindows()) return
        createShortcut(
            shortcutFileName,
            strings[36],
            PlatformInfo.getHomeDir().path
        )
    }

    /**
     * Unlike updateRunRegistryEntry, there is no platform check here.
     */
    fun removeRunRegistryEntry() {
        deleteShortcut(shortcutFileName)
    }

    fun registerApplication() {
        if (!PlatformInfo.isWindows()) return
        val homeDir = PlatformInfo.getHomeDir()
        val value = "${homeDir.path}${strings[67]}"
        // The write happens only when the stored value differs. A failed read returns an empty
        // string, which also differs and triggers the write.
        if ((readRegistry(
                RegistryHive.RegistryHive_HKCU,
                strings[57],
                strings[71]
            ))
            != value
        )
            writeRegistry(
                RegistryHive.RegistryHive_HKCU,
                strings[57],
                strings[71],
                value
            )
    }

    fun unregisterApplication() {
        if (!PlatformInfo.isWindows()) return
        // readRegistry returns an empty string on any Win32 error, so a missing key skips the
        // delete.
        if (readRegistry(RegistryHive.RegistryHive_HKCU, strings[59], strings[7]).isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[57], strings[71])
        }
    }

    fun readRegistry(hive: RegistryHive, key: String, valueName: String, use32BitView: Boolean = false): String {
        return try {
            val keyRef = WinReg.HKEYByReference()
            // KEY_READ plus the 32-bit or 64-bit registry view
            val rc = Advapi32.INSTANCE.RegOpenKeyEx(
                hive.hkey,
                key,
                0,
                0x20019 or (if (use32BitView) 512 else 256),
                keyRef
            )
            // A nonzero status becomes a Win32Exception, so the catch below logs it and returns an
            // empty string.
            if (rc != 0) {
                throw Win32Exception(rc)
            }
            // A null value also becomes an empty string, so callers cannot tell an empty value
            // from a missing one. The inner finally calls rw.b on the opened key whether or not
            // the read succeeds.
            try {
                (rw.a(keyRef.value, "", valueName) ?: "").toString()
            } finally {
                rw.b(keyRef.value)
            }
        } catch (e: Win32Exception) {
            W7.i.c("${strings[46]}${hive.name}\\$key${strings[62]}$valueName${strings[12]}${e.message}")
            ""
        }
    }

    fun writeRegistry(hive: RegistryHive, key: String, valueName: String, value: String, use32BitView: Boolean = false) {
        try {
            // Uses the same view flags as readRegistry. rw.a is called twice, first with the key
            // alone and then with the value name and data. Win32 errors are only logged, so
            // callers get no failure signal.
            val samDesiredExtra = if (use32BitView) 512 else 256
            rw.a(hive.hkey, key, samDesiredExtra)
            rw.a(hive.hkey, key, valueName, value, samDesiredExtra)
        } catch (e: Win32Exception) {
            W7.i.c("${strings[8]}${hive.name}\\$key${strings[92]}$valueName${strings[2]}${e.message}")
        }
    }

    fun deleteRegistryValue(hive: RegistryHive, key: String, valueName: String) {
        try {
            // Errors are logged and swallowed, like the other registry helpers.
            rw.c(hive.hkey, key, valueName)
        } catch (e: Win32Exception) {
            W7.i.c("${strings[42]}${hive.name}\\$key${strings[62]}$valueName${strings[12]}${e.message}")
        }
    }

    fun getRegistrySubKeys(hive: RegistryHive, key: String, use32BitView: Boolean = false): List<String> {
        return try {
            // On error this returns an empty list, which looks the same as a key with no subkeys.
            rw.b(hive.hkey, key, if (use32BitView) 512 else 256).toList()
        } catch (e: Win32Exception) {
            W7.i.c("${strings[64]}${hive.name}\\$key${strings[97]}${e.message}")
            emptyList()
        }
    }

    fun getRegistryValueNames(hive: RegistryHive, key: String, use32BitView: Boolean = false): List<String> {
        return try {
            // Only the keys of the map returned by rw.c are kept, as the value names.
            rw.c(hive.hkey, key, if (use32BitView) 512 else 256).keys.toList()
        } catch (e: Win32Exception) {
            W7.i.c("${strings[21]}${hive.name}\\$key${strings[18]}${e.message}")
            emptyList()
        }
    }

    fun getRunningProcessPaths(): List<String> {
        if (!PlatformInfo.isWindows()) return emptyList()
        // EnumProcesses takes the buffer size in bytes, hence maxProcesses * 4 for 4-byte process
        // IDs.
        val maxProcesses = 1024
        val buffer = IntArray(maxProcesses)
        val bytesReturned = IntArray(maxProcesses)
        val api = Win32Psapi.INSTANCE
        if (api != null && api.EnumProcesses(buffer, maxProcesses * 4, bytesReturned)) {
            val k32 = Kernel32.INSTANCE
            // Every buffer slot is passed to OpenProcess; processes that cannot be opened give
            // null handles, and filterNotNull drops them.
            return buffer.map {
                // PROCESS_QUERY_INFORMATION | PROCESS_VM_READ
                k32.OpenProcess(
                    1040,
                    false,
                    it
                )
            }
                .filterNotNull()
                .map {
                    // Native.toString stops at the first zero character, so a query that writes
                    // nothing yields an empty string, which the filter below removes.
                    val pathBuffer = CharArray(256)
                    k32.QueryFullProcessImageName(it, 0, pathBuffer, IntByReference(256))
                    // Each handle is closed right after its path is read, so no handle outlives
                    // this map step.
                    k32.CloseHandle(it)
                    Native.toString(pathBuffer)
                }
                .distinct()
                .filter {
                    it.isNotEmpty()
                }
        }

        return emptyList()
    }

    fun isUnrestrictedAccess(pid: Long) : Boolean = NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)

    fun createDefaultShortcut(file: File): ByteArray? {
        // Takes the first resource of type 14 and, for each entry of its parsed directory, looks
        // up type-3 resources by c(). Entries whose a() or b() is nonzero are skipped.
        val executable = Od.a(file)
        val resources = executable.g().a() ?: return null
        val possibleIcons = ArrayList<ByteArray>()
        val resIconGroup = Or.a(resources, 14).firstOrNull() ?: return null
        val ico = Of.a(resIconGroup.b())
        for (index in 0 until ico.a()) {
            val iconDir = ico.a(index)
            if (iconDir.a() != 0 || iconDir.b() != 0) continue
            // singleOrNull skips the entry when the lookup finds no resource or more than one.
            val icon = (Or.a(resources, 3, iconDir.c()) ?: emptyArray<N5>()).singleOrNull() ?: continue
            if (icon.b().isPngData()) {
                possibleIcons.add(icon.b())
            } else { //wrap with ico header
                // Non-PNG data gets a 22-byte header declaring one image at offset 0x16, which is
                // exactly the header's length, so the raw resource bytes follow immediately.
                possibleIcons.add(
                    (byteArrayOf(
                        0,
                        0,  //2 reserved
                        1,
                        0,  //4 .ico file
                        1,
                        0,  //6 1 image
                        0,  //8 256+ width
                        0,  //9 256+ height
                        0,  //10 number of colors, 0 means "no palette"
                        0,  //11 reserved
                        0,
                        0,  //13 color plane count
                        0,
                        0,  //15 bpp
                        0,
                        0,
                        0,
                        0,  //17 no size
                        0x16,
                        0,
                        0,
                        0
                    )) + icon.b()
                )
            }
        }

        // Returns the candidate with the most bytes; on a tie, the first one found is kept. If
        // nothing matched, the result is null.
        return possibleIcons.maxByOrNull { it.size }
    }

    fun registerShellHandler(name: String, executable: File): Boolean {
        // Writes three HKCU values: a default value under the first path plus name, a named value
        // under the second path plus name, and a default command under a subkey of that. The
        // command is the quoted executable path followed by a fixed suffix. The method returns
        // true in every case because writeRegistry logs errors instead of throwing.
        writeRegistry(
            RegistryHive.RegistryHive_HKCU,
            "${strings[53]}$name",
            "",
            "${strings[32]}$name${strings[47]}"
        )
        writeRegistry(
            RegistryHive.RegistryHive_HKCU,
            "${strings[101]}$name",
            strings[20],
            strings[4]
        )
        writeRegistry(
            RegistryHive.RegistryHive_HKCU,
            "${strings[101]}$name${strings[87]}",
            "",
            "${joinArguments(listOf(executable.path))}${strings[73]}"
        )
        return true
    }

    fun isUnrestrictedConnection(): Boolean {
        // Non-Windows platforms always report true; on Windows the native check decides.
        if (PlatformInfo.isWindows()) {
            if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
                return false
            }
        }
        return true
    }

    fun getCurrentProcessPath(): String {
        return if (PlatformInfo.isWindows()) {
            val pid = Kernel32.INSTANCE.GetCurrentProcessId()
            // PROCESS_QUERY_INFORMATION
            val handle = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
            val pathBuffer = CharArray(260)
            // size is in/out: it starts as the buffer capacity (260) and is replaced with the
            // number of characters written. For example, a 40-character path gives
            // String(pathBuffer, 0, 40). Other platforms get an empty string.
            val size = IntByReference(pathBuffer.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, pathBuffer, size)
            Kernel32.INSTANCE.CloseHandle(handle)
            String(pathBuffer, 0, size.value)
        } else ""
    }

    fun revealInExplorer(absolutePath: String): Boolean {
        return if (PlatformInfo.isWindows()) {
            // Returns the native helper's result on Windows and false elsewhere.
            NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(absolutePath))
        } else false
    }

    fun ByteArray.isPngData(): Boolean // assume that all .png data starts with these 4 bytes
        = this[0] == 0x89.toByte() && this[1] == 0x50.toByte() && this[2] == 0x4E.toByte() && this[3] == 0x47.toByte()

    fun getCharset(): Charset = lazyCharset.value
}
