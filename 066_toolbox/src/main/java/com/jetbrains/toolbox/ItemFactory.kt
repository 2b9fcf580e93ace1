/*
 * Builds InstalledItem values from either a raw JSON object, which is first decoded into Defaults2
 * through ApplicationJson.json, or an already decoded Defaults2. All four public entry points end
 * in the seven-argument createItem. The single-path ones reuse the install path as the app path
 * and mark the item detected, while the app-path ones pass no uninstaller file and mark it not
 * detected. A companion string table, built once, supplies the child names that resolveInstallFile
 * appends to a directory.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import java.util.Comparator

/**
 * Factory for creating InstalledItem instances.
 * Encapsulates item creation and comparator access.
 */
class ItemFactory private constructor() {
    /**
     * Looked up from InstalledItem on every read, not stored in the factory.
     */
    val comparator: Comparator<InstalledItem>
        get() = InstalledItem.getComparator()

    /**
     * Creates InstalledItem from a JSON object, using the install path as the app path.
     */
    fun createFromJson(
        baseItem: JsonObject,
        installPath: String,
        channel: Channel2,
        windowsUninstallerFile: String?,
    ): InstalledItem = createItem(
        baseItem = baseItem.decodeAndCreate(),
        installPath = installPath,
        channel = channel,
        windowsUninstallerFile = windowsUninstallerFile,
        isDetected = true,
    )

    /**
     * Creates InstalledItem from already-parsed Defaults2, using the install path as the app path.
     */
    fun createFromItem(
        baseItem: Defaults2,
        installPath: String,
        channel: Channel2,
        windowsUninstallerFile: String?,
        title: String,
    ): InstalledItem = createItem(
        baseItem = baseItem,
        installPath = installPath,
        channel = channel,
        windowsUninstallerFile = windowsUninstallerFile,
        isDetected = true,
        title = title,
    )

    /**
     * Creates InstalledItem from a JSON object with a separate app path.
     */
    fun createFromJsonWithAppPath(
        baseItem: JsonObject,
        installPath: String,
        appPath: String,
        channel: Channel2,
    ): InstalledItem = createItem(
        baseItem = baseItem.decodeAndCreate(),
        installPath = installPath,
        appPath = appPath,
        channel = channel,
        windowsUninstallerFile = null,
        isDetected = false,
    )

    /**
     * Creates InstalledItem from already-parsed Defaults2 with a separate app path.
     */
    fun createFromItemWithAppPath(
        baseItem: Defaults2,
        installPath: String,
        appPath: String,
        channel: Channel2,
    ): InstalledItem = createItem(
        baseItem = baseItem,
        installPath = installPath,
        appPath = appPath,
        channel = channel,
        windowsUninstallerFile = null,
        isDetected = false,
    )

    /**
     * The String and File overloads read different table entries (9 and 13), so they can yield
     * different child names for the same directory.
     */
    fun resolveInstallFile(installDir: String): File = File(installDir, strings[9])

    fun resolveInstallFile(installDir: File): File = File(installDir, strings[13])

    /**
     * Decodes defaults from JSON.
     */
    private fun JsonObject.decodeAndCreate(): Defaults2 = ApplicationJson.json.decodeFromJsonElement(Defaults2.serializer(), this)

    /**
     * Passes installPath as both paths, so the item's two paths start out equal. Title falls back
     * to empty when a caller omits it.
     */
    private fun createItem(
        baseItem: Defaults2,
        installPath: String,
        channel: Channel2,
        windowsUninstallerFile: String?,
        isDetected: Boolean,
        title: String = "",
    ): InstalledItem = createItem(
        baseItem,
        installPath,
        installPath,
        channel,
        windowsUninstallerFile,
        isDetected,
        title,
    )

    private fun createItem(
        baseItem: Defaults2,
        installPath: String,
        appPath: String,
        channel: Channel2,
        windowsUninstallerFile: String?,
        isDetected: Boolean,
        title: String = "",
    ): InstalledItem {
        val installFile = File(installPath)
        val appFile = File(appPath)
        // If the path exists on disk, File.path is used; otherwise the caller's string is kept as
        // given. The app path below follows the same rule.
        val resolvedInstallPath = if (installFile.exists()) installFile.path else installPath
        val resolvedAppPath = if (appFile.exists()) appFile.path else appPath
        // installPath lands in the appPath field, appPath lands in dataPath, and isDetected
        // becomes auto.
        return InstalledItem(
            title = title,
            channel = channel,
            installedArtifact = baseItem,
            appPath = resolvedInstallPath,
            dataPath = resolvedAppPath,
            auto = isDetected,
            windowsUninstallerFile = windowsUninstallerFile,
        )
    }

    private companion object {
        /**
         * Built once when the companion initialises and shared by every use of resolveInstallFile.
         */
        val strings: Array<String> = buildStrings()

        // Decodes the string table used by this class.
        private fun buildStrings(): Array<String> {
            // The fifteen slots are filled in order. The first source is read with key 106
            // starting at length 11, and the second with key 119 starting at length 5. Every later
            // length is the code of the character right after a segment.
            val result = Array<String>(15) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var segmentLength = 11
            var position = -1
            outer@ while (true) {
                var key = 106
                position++
                var segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
                var stage = -1
                while (true) {
                    val decoded = decrypt(key = key, chars = toChars(value = segment))
                    if (stage == 0) {
                        result[count++] = decoded
                        position += segmentLength
                        if (position < length) segmentLength = encoded[position].code else break@outer
                    } else {
                        result[count++] = decoded
                        position += segmentLength
                        if (position < length) {
                            segmentLength = encoded[position].code
                            continue@outer
                        }
                        encoded = ""
                        length = encoded.length
                        segmentLength = 5
                        position = -1
                    }
                    key = 119
                    position++
                    segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
                    stage = 0
                }
            }
            return result
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only one-character segments get this extra XOR with 0x25 before decrypt.
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven indices. At index 3 the mask is 48, so with key 106
                // the character is XORed with 106 xor 48 = 90.
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 44
                    2 -> 65
                    3 -> 48
                    4 -> 11
                    5 -> 76
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
