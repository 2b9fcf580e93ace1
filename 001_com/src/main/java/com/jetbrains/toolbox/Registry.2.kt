/*
 * Wraps Win32 calls made through JNA: registry reads and writes in a chosen hive and 32- or 64-bit
 * view, .lnk shortcuts under the Start Menu directory, ShellExecute launches, process image paths,
 * icon bytes taken from executables, and an environment map. All text the object uses comes from
 * the strings table, and init fills it before the property initializers below read it, so their
 * order in the file matters. The registry helpers catch Win32Exception, log it, and return an
 * empty string or list or nothing, and the higher-level methods build on them, so a failed read
 * looks the same as a missing value. Several entry points check Settings.instance.isWindowsOs
 * first and return an empty or false result on other systems.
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
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.oj
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import org.a.a.a.OY
import org.a.a.b.O0
import org.a.a.b.O1
import org.a.a.c.Pb
import org.tinylog.kotlin.Logger

// Windows helpers: registry, shortcuts, processes and environment
object Registry {
	/**
	 * Filled once by init and indexed by fixed positions everywhere else, so each index depends on
	 * the order in which init decodes the entries.
	 */
	private val strings: Array<String>

	init {
		// Holds 104 slots, and each decoded entry fills the next one through index.
		val arr: Array<String?> = arrayOfNulls<String?>(104)
		var index = 0

		// Two blocks of encoded strings, each entry prefixed by its length
		var s = ""
		var i = s.length
		var first = '\u0017'
		// Starts at -1 because the loop increments it before reading, which steps past the length
		// char that comes before each entry.
		var pos = -1
		// Key for the current block, passed to decryptString together with each entry's chars.
		var second = 123
		var mode = 0
		while (true) {
			pos++
			val section = s.substring(pos, pos + first.code)
			arr[index++] = decryptString(second, toCharArrayXor(section))
			pos += first.code
			// Another entry follows while pos is still inside the block, and the char at pos gives
			// that entry's length.
			if (pos < i) {
				first = s[pos]
				continue
			}
			// mode counts blocks: after the first block the loop resets every cursor for the
			// second block, and it exits only once the second block is used up.
			if (mode == 1) break
			s = ""
			i = s.length
			first = '\n'
			pos = -1
			second = 68
			mode = 1
		}

		@Suppress("UNCHECKED_CAST")
		strings = arr as Array<String>
	}

	/**
	 * Passed to ShellExecute as its show command.
	 */
	private val showCommand: Int = 1
	/**
	 * Names whose values getRelevantEnvironment copies from this process's environment; matching
	 * is by exact list membership, so case must agree.
	 */
	private val allowedEnvVars: List<String> = listOf(
		strings[64], strings[25], strings[103], strings[0], strings[13], strings[4], strings[66], strings[38],
		strings[85], strings[29], strings[26], strings[16], strings[75], strings[86], strings[93], strings[60],
		strings[32], strings[102], strings[46], strings[22], strings[52], strings[23], strings[40]
	)
	private val toolboxShortcutName: String = strings[30]
	/**
	 * Looked up on the first call to getDefaultCharset and cached after that.
	 */
	private val defaultCharset: Lazy<Charset> = lazy { Charset.defaultCharset() }

	// Args for ShellExecute call
	private fun needsQuoting(str: String): Boolean =
		str.contains(' ') || str.contains('"') || str.contains('\n') || str.contains('\t')

	/**
	 * Turns one argument into its form on a command line; joinArguments applies it to each
	 * element.
	 */
	private fun quoteArgument(arg: String): String {
		if (arg.isEmpty()) {
			// An empty argument gets a fixed replacement, so it still fills a position in the
			// joined string.
			return strings[2]
		} else if (!needsQuoting(arg)) {
			return arg
		} else {
			val quoted = StringBuilder()
			quoted.append('"')
			var i = 0
			while (i < arg.length) {
				// Count consecutive backslashes
				var numBackslashes = 0
				// Advances i past a run of backslashes, so the branches below see the first char
				// after the run, or the end of the string.
				while (i < arg.length && arg[i] == '\\') {
					i += 1
					numBackslashes += 1
				}
				if (i == arg.length) {
					// Backslashes at the end, before the closing quotation mark added below
					quoted.append(("".repeat(numBackslashes * 2)))
				} else if (arg[i] == '"') {
					// Backslashes followed by a double quotation mark
					quoted.append(("".repeat(numBackslashes * 2 + 1)))
					quoted.append('"')
				} else {
					// Backslashes aren't special here
					quoted.append(("".repeat(numBackslashes)))
					quoted.append(arg[i])
				}
				// Moves past the char handled in the branch; when the run reached the end, i
				// becomes arg.length + 1 and the outer loop ends.
				i += 1
			}
			quoted.append('"')
			return quoted.toString()
		}
	}

	fun joinArguments(args: List<String>): String =
		args.joinToString(" ", transform = ::quoteArgument)

	// Execute a win32 executable
	fun launchExecutable(file: File, parameters: List<String>, workingDirectory: File) {
		// Copied to a local once and used for both the log message and the ShellExecute verb.
		val localStrings = strings
		Logger.info(
			localStrings[28] +
				joinArguments(listOf(file.path) + parameters) +
				localStrings[19] +
				workingDirectory.toString()
		)
		// The return value of ShellExecute is ignored, so a failed launch isn't reported to the
		// caller; file.path goes in unquoted as the file, and only the parameters are joined with
		// quoting.
		Shell32.INSTANCE.ShellExecute(
			null,
			localStrings[68],
			file.path,
			joinArguments(parameters),
			workingDirectory.path,
			showCommand
		)
	}

	// Get the length of a pointer to wide string. ptr is assumed to point to a valid wide string
	private fun wideStringLength(ptr: Pointer): Int {
		// Counts in 16-bit units, so the byte offset is length * 2; for "AB" followed by a zero
		// unit it returns 2.
		var length = 0L
		while (ptr.getShort(length * 2) != 0.toShort()) { // for each 16 bits, check if it's 0
			length += 1
		}
		return length.toInt()
	}

	// Read the user environment which may not be set in this process
	private fun readUserEnvironment(): Map<String, String> {
		val processToken = WinNT.HANDLEByReference()
		if (
			!Advapi32.INSTANCE.OpenProcessToken(
				Kernel32.INSTANCE.GetCurrentProcess(),
				WinNT.TOKEN_READ,
				processToken
			)
		) {
			throw Win32Exception(Kernel32.INSTANCE.GetLastError())
		}
		var envNames = PointerByReference()
		// The false argument leaves this process's environment out of the block, so the block
		// holds only the variables set for the token's user.
		if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(envNames, processToken.value, false)) {
			throw Win32Exception(Kernel32.INSTANCE.GetLastError())
		}
		val env = mutableMapOf<String, String>()
		try {
			var pointer = envNames.value
			// The block is a sequence of zero-terminated NAME=value entries, and an empty entry
			// marks its end, so a zero first unit stops the walk.
			while (pointer.getShort(0) != 0.toShort()) {
				val nameLength = wideStringLength(pointer)
				val envName = String(pointer.getByteArray(0, nameLength * 2), Charsets.UTF_16LE)
				// Entries without '=' are logged and skipped instead of being put into the map.
				if (!envName.contains('=')) {
					Logger.c(strings[10] + envName)
				} else {
					// Splits at the first '=', so the value may itself contain '=' chars.
					env[envName.substringBefore('=')] = envName.substringAfter('=')
				}
				// Skips the entry and its terminator: for "A=1", nameLength is 3, so the pointer
				// moves 3 * 2 + 2 = 8 bytes.
				pointer = pointer.share(nameLength * 2L + 2)
			}
		} catch (e: Throwable) {
			try {
				Kernel32Util.closeHandleRef(processToken)
			} catch (t: Throwable) {
				Logger.error(t, strings[49] + t.message)
			}
			try {
				if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envNames.value)) {
					throw Win32Exception(Kernel32.INSTANCE.GetLastError())
				}
			} catch (t: Throwable) {
				Logger.error(t, strings[49] + t.message)
			}
			throw e
		}
		// Success path: the same two releases as above, with any errors logged and not thrown, so
		// the map is still returned.
		try {
			Kernel32Util.closeHandleRef(processToken)
		} catch (t: Throwable) {
			Logger.error(t, strings[80] + t.message)
		}
		try {
			if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envNames.value)) {
				throw Win32Exception(Kernel32.INSTANCE.GetLastError())
			}
		} catch (t: Throwable) {
			Logger.error(t, strings[49] + t.message)
		}
		return env
	}

	// The user environment, with the allowed variables taken from this process
	fun getRelevantEnvironment(): Map<String, String> {
		// Starts from the user block, then overwrites or adds only the allowed names using this
		// process's values, so process values win for those names.
		val environment = readUserEnvironment().toMutableMap()
		val processEnvironment = System.getenv()
		for ((name, value) in processEnvironment) {
			if (name in allowedEnvVars) {
				environment[name] = value
			}
		}
		return environment
	}

	private fun getStartMenuDirectory(): File {
		return File(Shell32Util.a(oj.o))
	}

	// Takes lnkFileName which could be name.lnk or full path to file name.
	fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
		try {
			val rootDir = getStartMenuDirectory()

			// The result of mkdirs is ignored; an existing directory or a failure both fall
			// through to the shortcut write.
			FileUtils2.resolveFile(rootDir, strings[35]).mkdirs()
			// A name that already exists as a path is used as given; any other name is resolved
			// under the Start Menu directory.
			val linkFile = File(lnkFileName).let { linkFile ->
				if (linkFile.exists()) linkFile else FileUtils2.resolveFile(rootDir, lnkFileName)
			}

			val linkInfo = readShortcutInfo(linkFile)
			// Skips the native write when the existing shortcut already has this target (stored in
			// name) and this description (stored in value).
			if (linkInfo != null && linkInfo.name == lnkTarget && linkInfo.value == description) {
				return
			}

			NativeInteropWin32.INSTANCE.createLnkFile(
				WString(linkFile.absolutePath),
				WString(lnkTarget),
				WString(description)
			)
		} catch (t: Throwable) {
			Logger.error(t, strings[92] + lnkTarget)
		}
	}

	fun deleteShortcut(lnkFileName: String) {
		val rootDir = getStartMenuDirectory()
		// Always resolves under the Start Menu directory, unlike createShortcut, and a missing
		// file is not an error.
		val shortcut = FileUtils2.resolveFile(rootDir, lnkFileName)
		Files.deleteIfExists(shortcut.toPath())
	}

	fun readShortcutInfo(lnkFile: File): NameValuePair2? {
		if (!lnkFile.exists()) return null

		return try {
			// The target and description are copied into Kotlin strings before freeLnkInfo
			// releases the native struct, so the order of these lines matters.
			val lnkInfo = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
			val target = lnkInfo.target?.toString()
			val description = lnkInfo.description?.toString() ?: strings[84]
			NativeInteropWin32.INSTANCE.freeLnkInfo(lnkInfo)
			// A shortcut with no target counts as having no info; a missing description falls back
			// to a fixed string instead of null.
			if (target.isNullOrEmpty()) null else NameValuePair2(target, description)
		} catch (t: Throwable) {
			Logger.error(t, strings[100] + lnkFile.toString())
			null
		}
	}

	fun createToolboxShortcut() {
		if (!Settings.instance.isWindowsOs) return
		val exePath = Settings.instance.getToolboxExecutable()
		createShortcut(
			toolboxShortcutName,
			strings[48],
			exePath.path
		)
	}

	fun deleteToolboxShortcut() {
		deleteShortcut(toolboxShortcutName)
	}

	fun ensureRegistryValue() {
		if (!Settings.instance.isWindowsOs) return

		val toolboxExePath = Settings.instance.getToolboxExecutable()
		// The expected value is the executable path followed by a fixed suffix; an exact string
		// compare against the current value decides whether to write.
		val envData = StringBuilder().append("").append(toolboxExePath.path).append(strings[69]).toString()
		val currentEnvData =
			readRegistryValue(
				RegistryHive.RegistryHive_HKCU,
				strings[76],
				strings[8]
			)

		// readRegistryValue returns "" for a missing value or on failure, so both of those cases
		// lead to a write.
		if (currentEnvData != envData) {
			writeRegistryValue(
				RegistryHive.RegistryHive_HKCU,
				strings[89],
				strings[35],
				envData
			)
		}
	}

	fun removeRegistryValue() {
		if (!Settings.instance.isWindowsOs) return

		val currentEnvData =
			readRegistryValue(
				RegistryHive.RegistryHive_HKCU,
				strings[89],
				strings[35]
			)

		// An empty result covers both "not set" and "read failed", and neither one triggers the
		// delete.
		if (currentEnvData.isNotEmpty()) {
			deleteRegistryValue(
				RegistryHive.RegistryHive_HKCU,
				strings[89],
				strings[35]
			)
		}
	}

	fun readRegistryValue(
		hkey: RegistryHive,
		subKey: String,
		valueName: String,
		wow6432: Boolean = false
	): String {
		val localStrings = strings
		return try {
			val ref = WinReg.HKEYByReference()
			// The view flag selects the 32-bit or 64-bit registry view; by default the 64-bit view
			// is used.
			val rc =
				Advapi32.INSTANCE.RegOpenKeyEx(
					hkey.handle,
					subKey,
					0,
					WinNT.KEY_READ or if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY,
					ref
				)
			// A nonzero return is turned into Win32Exception so the catch below logs it and
			// returns "".
			if (rc != 0) {
				throw Win32Exception(rc)
			}
			try {
				// Reads valueName from the opened key itself (empty subkey), and a null result
				// becomes "".
				Advapi32Util.registryGetValue(ref.value, "", valueName)?.toString() ?: ""
			} finally {
				// Runs in finally, so it happens whether or not the read throws.
				Advapi32Util.b(ref.value)
			}
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[56] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[42] +
					valueName +
					localStrings[95] +
					e.message
			)
			""
		}
	}

	fun writeRegistryValue(
		hkey: RegistryHive,
		subKey: String,
		valueName: String,
		value: String,
		wow6432: Boolean = false
	) {
		val localStrings = strings
		try {
			// The same view flag goes to both calls below.
			val options = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
			Advapi32Util.a(hkey.handle, subKey, options)
			Advapi32Util.a(hkey.handle, subKey, valueName, value, options)
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[18] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[71] +
					valueName +
					localStrings[91] +
					e.message
			)
		}
	}

	fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
		val localStrings = strings
		try {
			Advapi32Util.a(hkey.handle, subKey)
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[54] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[17] +
					e.message
			)
		}
	}

	fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
		val localStrings = strings
		try {
			Advapi32Util.c(hkey.handle, subKey, valueName)
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[90] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[71] +
					valueName +
					localStrings[91] +
					e.message
			)
		}
	}

	fun listRegistrySubKeys(
		hkey: RegistryHive,
		subKey: String,
		wow6432: Boolean = false
	): List<String> {
		val localStrings = strings
		return try {
			Advapi32Util.registryGetKeys(
				hkey.handle,
				subKey,
				if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
			).toList()
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[57] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[17] +
					e.message
			)
			// An empty list means either that there are no subkeys or that the listing failed.
			listOf()
		}
	}

	fun listRegistryValueNames(
		hkey: RegistryHive,
		subKey: String,
		wow6432: Boolean = false
	): List<String> {
		val localStrings = strings
		return try {
			Advapi32Util
				.registryGetValues(hkey.handle, subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY)
				.keys
				.toList()
		} catch (e: Win32Exception) {
			Logger.b(
				localStrings[20] +
					hkey.name +
					"\\" +
					subKey +
					localStrings[58] +
					e.message
			)
			// Only the value names are kept; the values read with them are dropped, and a failure
			// gives an empty list.
			listOf()
		}
	}

	fun getRunningProcessPaths(): List<String> {
		if (!Settings.instance.isWindowsOs) {
			return listOf()
		} else {
			val handles = IntArray(1024)
			val bytesNeeded = IntArray(handles.size)
			// A null Win32Psapi.INSTANCE makes the comparison false, so the method returns an
			// empty list instead of throwing.
			val ok = Win32Psapi.INSTANCE?.EnumProcesses(handles, handles.size * 4, bytesNeeded) == true
			if (!ok) {
				return listOf()
			}

			val kernel = Kernel32.INSTANCE
			val processes = handles
				.map {
					// Each of the 1024 slots is tried, and IDs that can't be opened give null and
					// are dropped by filterNotNull.
					kernel.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, it)
				}
				.filterNotNull()

			val paths = processes
				.map {
					val buffer = CharArray(256)
					// The return value isn't checked, so a failed query leaves the buffer zeroed,
					// which gives an empty string that the filter below removes.
					kernel.QueryFullProcessImageName(it, 0, buffer, IntByReference(buffer.size))
					// Each handle is closed right after its query, inside the same map step.
					kernel.CloseHandle(it)
					// Reads the chars up to the first zero, so the path ends at its terminator and
					// not at 256.
					Native.toString(buffer)
				}
				.distinct()
				.filter { it.isNotEmpty() }

			return paths
		}
	}

	fun processHasVisibleWindow(pid: Long): Boolean {
		return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)
	}

	fun extractLargestIcon(executablePath: File): ByteArray? {
		// A null at this step means no icon, so the method returns null.
		val peFile = OY.a(executablePath).g().a() ?: return null
		val pngIcons = mutableListOf<ByteArray>()
		// 14: icon group resources
		val resgroups = Pb.a(peFile, 14)
		// Only the first group is used, and a missing group or missing data returns null.
		val firstResgroup = resgroups.firstOrNull()?.b() ?: return null
		val iconGroupData = O0.a(firstResgroup)

		for (i in 0 until iconGroupData.a()) {
			val icon: O1 = iconGroupData.a(i)

			// Entries for which either a() or b() is nonzero are skipped.
			if (icon.a() != 0) {
				continue
			}
			if (icon.b() != 0) {
				continue
			}

			// 3: icon resources
			val iconRsrcs = Pb.a(peFile, 3, icon.c()) ?: emptyArray()
			// When several resources match, the last one is used, and an entry with none is
			// skipped.
			val iconRsrc = iconRsrcs.lastOrNull()?.b()

			if (iconRsrc == null) {
				continue
			}
			if (isPng(iconRsrc)) {
				pngIcons.add(iconRsrc)
			} else {
				val icoHeader = byteArrayOf(
					0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0
				)
				// Non-PNG data gets a 22-byte header in front, and those 22 bytes count in the
				// size comparison below.
				pngIcons.add(icoHeader + iconRsrc)
			}
		}

		if (pngIcons.isEmpty()) {
			return null
		}

		// Find the largest element by size
		var largest = pngIcons[0]
		// Picks by byte length, and on a tie the earlier entry is kept.
		for (i in 1 until pngIcons.size) {
			if (largest.size < pngIcons[i].size) {
				largest = pngIcons[i]
			}
		}
		return largest
	}

	fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
		val localStrings = strings
		writeRegistryValue(
			RegistryHive.RegistryHive_HKCU,
			StringBuilder().append(localStrings[83]).append(urlScheme).toString(),
			"",
			localStrings[39] + urlScheme + localStrings[9]
		)
		writeRegistryValue(
			RegistryHive.RegistryHive_HKCU,
			StringBuilder().append(localStrings[36]).append(urlScheme).toString(),
			localStrings[99],
			localStrings[11]
		)

		// joinArguments quotes the path when it contains a space, tab, newline or double quote, so
		// a path such as "My App" ends up wrapped in double quotes.
		var path = arrayOf(applicationPath.path)
		writeRegistryValue(
			RegistryHive.RegistryHive_HKCU,
			StringBuilder().append(localStrings[36]).append(urlScheme).append(localStrings[21]).toString(),
			"",
			joinArguments(path.toList()) + localStrings[53]
		)

		// Always true, because writeRegistryValue logs failures and doesn't throw.
		return true
	}

	fun unregisterUrlScheme(urlScheme: String): Boolean {
		val localStrings = strings
		deleteRegistryKey(
			RegistryHive.RegistryHive_HKCU,
			StringBuilder().append(localStrings[36]).append(urlScheme).toString()
		)
		// Always true, because deleteRegistryKey logs failures and doesn't throw.
		return true
	}

	fun hasUnrestrictedConnection(): Boolean {
		// Non-Windows systems always count as unrestricted.
		var result = true
		if (Settings.instance.isWindowsOs) {
			if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
				result = false
			}
		}
		return result
	}

	fun getCurrentProcessPath(): String {
		return if (Settings.instance.isWindowsOs) {
			val processId = Kernel32.INSTANCE.GetCurrentProcessId()
			val process =
				Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, processId)
			val buffer = CharArray(WinDef.MAX_PATH)
			// Sent in as the buffer size, and it holds the number of chars written once the call
			// returns, which is why it is used as the length below.
			val size = IntByReference(buffer.size)
			Kernel32.INSTANCE.QueryFullProcessImageName(
				process,
				0,
				buffer,
				size
			)
			Kernel32.INSTANCE.CloseHandle(process)
			// The return value of the query isn't checked, so this relies on size having been
			// updated.
			String(buffer, 0, size.value)
		} else {
			""
		}
	}

	fun revealInExplorer(filename: String): Boolean {
		return if (Settings.instance.isWindowsOs) {
			NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
		} else {
			false
		}
	}

	// Checks for the PNG signature
	fun isPng(bytes: ByteArray): Boolean =
		bytes.size > 4 &&
			bytes[0] == 0x89.toByte() &&
			bytes[1] == 0x50.toByte() &&
			bytes[2] == 0x4E.toByte() &&
			bytes[3] == 0x47.toByte()

	fun getDefaultCharset(): Charset = defaultCharset.value

	/**
	 * Each char is XORed with the block key combined with one of seven constants, picked by
	 * position modulo 7, and the result is interned.
	 */
	private fun decryptString(i: Int, cs: CharArray): String {
		for (i2 in cs.indices) {
			val c = cs[i2]
			val i7 =
				when (i2 % 7) {
					0 -> 73
					1 -> 32
					2 -> 118
					3 -> 32
					4 -> 101
					5 -> 94
					else -> 100
				}
			cs[i2] = (c.code xor (i xor i7)).toChar()
		}
		return String(cs).intern()
	}

	private fun toCharArrayXor(s: String): CharArray {
		val cs = s.toCharArray()
		// A one-char entry gets an extra XOR with 0x64 before decryptString; longer entries are
		// passed on unchanged.
		if (cs.size < 2) cs[0] = (cs[0].code xor 0x64).toChar()
		return cs
	}
}
