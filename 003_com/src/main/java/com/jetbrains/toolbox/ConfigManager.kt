/*
 * Tracks whether the product's bundled version matches the version recorded in settings, and
 * reports that state to the dispatcher as FlagWriteAction events. The bundled version comes from
 * the first line of a classpath resource, and the stored version comes from SettingsStore under
 * productName. Enabling writes the bundled version to settings and, on Windows, to the current
 * user's registry, then notifies listeners. Disabling removes that registry value and ends the
 * process. Every key, path and log message comes from a string table that the companion object
 * builds once.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import org.tinylog.a.W7

class ConfigManager(
    private val dispatcher: ItemContext,
    private val productName: String = strings[8]
) {
    private val registryPath = strings[14]
    private val registryName = strings[16]

    /**
     * This runs during construction, so the dispatcher gets a status event before any caller can
     * act. A failure is logged instead of thrown, so construction still succeeds.
     */
    init {
        try {
            val isEnabled = isUpToDate()
            postStatusEvent(isEnabled, getBundledVersion().toString())
        } catch (e: Throwable) {
            W7.d(e, strings[6])
        }
    }

    /**
     * Property initializers run in declaration order, so this is not yet set while the init block
     * above runs; that block must not use it.
     */
    private val listeners = ChangeNotifier<Unit>()

    fun updateRegistration(enabled: Boolean) {
        if (!enabled) {
            W7.d(strings[9])
            postStatusEvent(false, "")
            if (PlatformInfo.isWindows()) {
                WindowsRegistry.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryName)
            }
            // The process exits here, so the code after this block runs only when enabled is true.
            exitProcess(1)
        }
        W7.b(strings[22])
        val version = getBundledVersion().toString()
        SettingsStore.writeSetting(strings[13], productName, version)
        postStatusEvent(true, version)
        if (PlatformInfo.isWindows()) {
            WindowsRegistry.writeRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryName, version)
        }
        listeners.invokeWithUnit()
    }

    /**
     * This is true when the bundled version sorts no later than the stored one. A missing setting
     * gives a stored version built from an empty string.
     */
    fun isUpToDate(): Boolean = getBundledVersion().sortKey() <= getStoredVersion().sortKey()

    /**
     * This returns the saved id, or creates a random UUID and saves it first.
     */
    fun getInstallationId(): String =
        SettingsStore.readSetting("", strings[7])
            ?: UUID.randomUUID().toString().also { SettingsStore.writeSetting("", strings[20], it) }

    fun getSessionKey(): String = SettingsStore.readSetting("", strings[1]) ?: generateId()

    // Date, platform code and a random UUID, stored for later sessions
    private fun generateId(): String {
        val date = DateTimeFormatter.ofPattern(strings[10]).format(LocalDate.now())
        val platform = when {
            PlatformInfo.isWindows() -> 1
            PlatformInfo.isMac() -> 2
            PlatformInfo.isLinux() -> 3
            else -> 0
        }
        // On macOS the platform digit is 2, and it sits between the formatted date and the UUID
        // text.
        val id = "$date$platform${UUID.randomUUID()}"
        SettingsStore.writeSetting("", strings[4], id)
        return id
    }

    private fun readVersion(stream: InputStream): DottedVersion =
        DottedVersion(
            try {
                // Only the first line is read, and use closes the reader. An empty stream makes
                // readLine return null, which fails the String assignment and, like any other read
                // error, yields an empty version.
                val line: String = InputStreamReader(stream).use { it.buffered().readLine() }
                line
                    .replace(strings[3], "")
                    .replace(strings[19], "")
                    .trim()
            } catch (_: Throwable) {
                ""
            }
        )

    private fun getBundledVersion(): DottedVersion = readVersion(openVersionResource())

    private fun getStoredVersion(): DottedVersion {
        return DottedVersion(SettingsStore.readSetting(strings[17], productName) ?: "")
    }

    private fun openVersionResource(): InputStream = javaClass.getResourceAsStream(strings[2])

    private fun postStatusEvent(isEnabled: Boolean, version: String) {
        dispatcher.updateState(FlagWriteAction(isEnabled, version))
    }

    companion object {
        private val strings: Array<String>

        // The string table is stored in two length-prefixed parts, each decoded with its own key
        init {
            val decoded = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var dataLength = data.length
            // Each entry is preceded by a character whose code gives its length. The first entry
            // of each part has a fixed length, 7 here and the code of '8' (56) in the second part.
            var chunkLength = 7
            // This starts at -1 so that the increment at the top of the loop lands on the first
            // character of the entry.
            var position = -1
            var key = 34
            var lastPart = false
            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                decoded[count++] = decode(key, prepare(chunk))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The first time a part runs out, the loop switches to the second part and its
                // key. The second time, it stops.
                if (lastPart) break
                lastPart = true
                data = ""
                dataLength = data.length
                chunkLength = '8'.code
                position = -1
                key = 108
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A chunk of a single character is flipped with 0x33 before the keyed pass.
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 117
                    2 -> 84
                    3 -> 75
                    4 -> 30
                    5 -> 25
                    else -> 51
                }
                // The mask repeats every 7 characters. For example, index 8 uses mask 117, and
                // with key 34 the character is XORed with 34 xor 117 = 87.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
