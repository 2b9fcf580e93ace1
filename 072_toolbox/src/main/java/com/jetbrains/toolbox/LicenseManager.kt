/*
 * Tracks an activation state tied to a version string read from a bundled resource, and pushes
 * each change to a SettingsManager as a LicenseStateUpdate. At construction it compares the
 * bundled version with one kept in SettingsStore and reports the result. setActivated then either
 * records the current version and fires the listeners, or clears the state and ends the process.
 * Keys, paths and messages come from a 23-entry string table that the companion object builds once
 * from XOR-coded blobs.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

class LicenseManager(
    private val dispatcher: SettingsManager,
    private val propertyName: String = strings[1]
) {
    private val registryKey = strings[7]
    private val registryValueName = strings[17]
    private val listeners: ListenerRegistry<Unit>

    init {
        // Any failure while reading versions or dispatching is logged and swallowed, so
        // construction still succeeds.
        try {
            val expired = isExpired()
            val version = readLocalVersion().toString()
            dispatchState(expired, version)
        } catch (t: Throwable) {
            W9.i.d(t, strings[13])
        }

        // This assignment sits after the try block, so listeners is set whether or not the check
        // failed.
        listeners = ListenerRegistry()
    }

    fun setActivated(activated: Boolean) {
        if (!activated) {
            W9.i.d(strings[12])
            dispatchState(false, "")

            if (CurrentPlatform.isWindows()) {
                ShellShortcuts.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, registryValueName)
            }
            // Exit status 1 ends the JVM, so the activated branch below does not run in this case.
            System.exit(1)
            throw RuntimeException(strings[0])
        }

        W9.i.b(strings[15])
        val version = readLocalVersion().toString()
        // The bundled version is saved under propertyName, and on Windows it is also mirrored in
        // HKCU, before listeners are fired.
        SettingsStore.writeSetting(strings[22], propertyName, version)
        dispatchState(true, version)

        if (CurrentPlatform.isWindows()) {
            ShellShortcuts.writeRegistryString(RegistryHive.RegistryHive_HKCU, registryKey, registryValueName, version)
        }

        ListenerRegistries.fire(listeners)
    }

    private fun generateId(): String {
        val formatter = DateTimeFormatter.ofPattern(strings[10])
        val date = formatter.format(LocalDate.now())

        // The platform digit is 1 for Windows, 2 for macOS, 3 for Linux and 0 otherwise. On Linux,
        // for example, the id is the formatted date, then 3, then a random UUID.
        val os = when {
            CurrentPlatform.isWindows() -> 1
            CurrentPlatform.isMac() -> 2
            CurrentPlatform.isLinux() -> 3
            else -> 0
        }

        val id = "$date$os${UUID.randomUUID()}"
        SettingsStore.writeSetting("", strings[5], id)
        return id
    }

    fun isExpired(): Boolean {
        val localVersion = readLocalVersion()
        val storedVersion = readStoredVersion()

        // Only mainPart is compared, so equal main parts count as expired.
        return localVersion.mainPart <= storedVersion.mainPart
    }

    val storedId: String
        get() = SettingsStore.readSetting("", strings[11]) ?: generateId()

    fun getDeviceId(): String {
        var id = SettingsStore.readSetting("", strings[3])
        if (id == null) {
            // Each run that reads no id creates a new UUID and stores it.
            id = UUID.randomUUID().toString()
            SettingsStore.writeSetting("", strings[16], id)
        }

        return id
    }

    private fun readVersion(stream: InputStream): Version2 {
        // Only the first line is used, with two fixed substrings removed and the rest trimmed. A
        // missing line or any read error yields an empty string for Version2.
        var versionString = try {
            val line: String = InputStreamReader(stream).use { streamReader ->
                BufferedReader(streamReader).readLine()
            }
            line.replace(strings[6], "")
                .replace(strings[9], "")
                .trim()
        } catch (t: Throwable) {
            ""
        }

        return Version2(versionString)
    }

    private fun readLocalVersion(): Version2 =
        readVersion(openVersionResource())

    private fun openVersionResource(): InputStream =
        this.javaClass.getResourceAsStream(strings[18])!!

    private fun readStoredVersion(): Version2 {
        val version = SettingsStore.readSetting(strings[21], propertyName) ?: ""
        return Version2(version)
    }

    private fun dispatchState(isExpired: Boolean, version: String) =
        dispatcher.modifyState(LicenseStateUpdate(isExpired, version))

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decryptedStrings = arrayOfNulls<String>(23)
            // The second blob continues filling at the index returned after the first.
            val decryptionIndex = decodeBlob("", 65, 91, decryptedStrings, 0)
            decodeBlob("", 14, 45, decryptedStrings, decryptionIndex)
            return decryptedStrings as Array<String>
        }

        // The blob is a run of chunks: the first chunk's length is given, every later chunk is preceded by a length char
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
            var index = startIndex
            var length = firstLength
            var position = 0
            while (true) {
                // Each chunk fills the next slot. After a chunk, the char code at position gives
                // the next chunk's length.
                target[index++] = buildString(key, blob.substring(position, position + length).toCharArray())
                position += length
                // The return value is the index after the last slot filled.
                if (position >= blob.length) return index
                length = blob[position].toInt()
                position++
            }
        }

        private fun buildString(key: Int, chars: CharArray): String {
            // A one-char chunk is first XOR-ed with 4.
            if (chars.size < 2) {
                var encKey = 4
                encKey = encKey xor chars[0].toInt()
                chars[0] = encKey.toChar()
            }

            val stringBuilder = StringBuilder(chars.size)
            var i = 0
            for (c in chars) {
                var encKey = 65
                // The constant is chosen by position mod 7. For example, the char at index 8 uses
                // 121, and the chosen constant is then XOR-ed with key and the char.
                when (i++ % 7) {
                    0 -> encKey = 65
                    1 -> encKey = 121
                    2 -> encKey = 113
                    3 -> encKey = 84
                    4 -> encKey = 88
                    5 -> encKey = 115
                    6 -> encKey = 4
                }
                encKey = encKey xor key

                encKey = encKey xor c.toInt()
                val encryptedChar = encKey.toChar()
                stringBuilder.append(encryptedChar)
            }

            return stringBuilder.toString().intern()
        }
    }
}
