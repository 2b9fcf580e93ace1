package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Coordinates consent decisions and bundled version tracking.
 */
class ConsentManager(private val store: LicenseStore,private val cacheKey: String = strings[5]) {

    private val registryKey =strings[23]
    private val registryValue = strings[3]

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks two blocks of length-prefixed entries into the string table.
        private fun decodeStrings(): Array<String> {
            val decoded = Array(24) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 5
            var key = 21
            var offset = -1
            var secondPart = false
            while (true) {
                offset++
                val chunk = packed.substring(offset, offset + chunkLength)
                decoded[count++] = decodeString(key, toKeyChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 14
                offset = -1
                key = 27
                secondPart = true
            }
            return decoded
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 124).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val position = index % 7
                val mask = when (position) {
                0 -> {
                    50
                }

                1 -> {
                    40
                }

                2 -> {
                    93
                }

                3 -> {
                    22
                }

                4 -> {
                    20
                }

                5 -> {
                    28
                }
                    else -> {
                        124
                    }
                }
                val code = chars[index].code
                chars[index] = (code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Passes the current acceptance state and the bundled version to the store.
     */
    init {
        try {
            val accepted = isBundledNewer()
            val version = bundledVersion.toString()
            runBlocking {
                recordConsent(accepted, version)
            }
        } catch (t: Throwable) {
            Logger.error(t, strings[6])
        }
    }

    private val updateFlow = ScopeHelper<Unit>()

    /**
     * Applies the consent decision. If accepted, writes the bundled version
     * to the persistent cache and notifies [updateFlow]. If declined, logs a message
     * and terminates the process.
     *
     * @param accepted whether consent is granted.
     */
    suspend fun applyConsent(accepted: Boolean) {
        if (!accepted) {
            Logger.c(strings[20])
            recordConsent(false,"")
            if (AppEnvironment.instance.isWindows()) {
                Encoder.instance.deleteRegistryValue(RegistryHive.RegistryHive_HKCU,registryKey,registryValue)
            }

            exitProcess(1)
        } else {
            Logger.info(strings[19])
            val newVersion = bundledVersion.toString()
            FileStore.write(strings[22], cacheKey, newVersion)
            recordConsent(true, newVersion)
            if (AppEnvironment.instance.isWindows()) {
                Encoder.instance.writeRegistryValue(RegistryHive.RegistryHive_HKCU,registryKey,registryValue,newVersion)
            }

            updateFlow.dispatchUnit()
        }
    }

    /**
     * Returns `true` when the bundled version is the same as or
     * lower than the version previously stored in the persistent cache.
     */
    fun isBundledNewer(): Boolean = bundledVersion.sortKey <= storedVersion.sortKey

    private fun generateId(): String {
        var locale = DateTimeFormatter.ofPattern(strings[2]).format(LocalDate.now())

        val env = when {
            AppEnvironment.instance.isWindows() -> 1
            AppEnvironment.instance.isMac() -> 2
            AppEnvironment.instance.isLinux() -> 3
            else -> 0
        }
        val locStr = locale
        val envStr = env.toString()
        val uuidStr = UUID.randomUUID().toString()
        val res = locStr + envStr + uuidStr
        FileStore.write("", strings[17], res)

        return res
    }

    /**
     * The version read from the first line of the bundled resource,
     * with two markers removed and whitespace trimmed.
     */
    private val bundledVersion: Version
        get() = readVersion(openVersionResource())

    /**
     * The version that was previously saved to the persistent cache.
     */
    private val storedVersion: Version
        get() {
            val s = FileStore.read(strings[11], cacheKey) ?: ""
            return Version(s)
        }

    /**
     * Returns a random identifier. The value is persisted in the map cache
     * and is generated once from a random UUID on first call.
     */
    val uuid: String
        get() {
            return FileStore.read("",strings[18]) ?: run {
                val newUuid = UUID.randomUUID().toString()
                val value = newUuid
                FileStore.write("",strings[16],value)
                newUuid
            }
        }

    /**
     * Returns a device-unique identifier. The value is persisted in the map cache
     * and is generated once from the current day, OS type and a random UUID on first call.
     */
    val deviceId: String
        get() {
            var v = FileStore.read("", strings[8])

            if (v == null) {
                v = generateId()
            }

            return v!!
        }

    private fun readVersion(s: InputStream): Version {
        val lines = try {
            InputStreamReader(s).use { it.buffered().readLine() }.replace(strings[0], "").replace(strings[10], "").trim()
        } catch (t: Throwable) {
            ""
        }

        return Version(lines);
    }

    private fun openVersionResource(): InputStream = javaClass.getResourceAsStream(strings[1])

    private suspend fun recordConsent(accepted: Boolean, version: String) {
        store.setAcceptedVersion(accepted,version)
    }


}
