/*
 * Represents one installed tool: its ToolDetails, the ChannelInfo it came from, a key, an install
 * path, and flags for selection, alias, pinning and a note. Most display values read straight
 * through to details or the channel, outdated status comes from Installer, and JSON output comes
 * from details. Equality and hashing cover all eight constructor values, while ORDER sorts items
 * through InstalledItemComparator. A companion text table, built once, supplies the fixed pieces
 * used by toString and toJsonString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolDetails
import java.io.File
import java.util.Comparator
import kotlinx.serialization.json.JsonObject

class InstalledItem(
    override val details: ToolDetails,
    val channel: ChannelInfo,
    val key: String,
    private val installPath: String,
    private val selected: Boolean = false,
    val alias: String? = null,
    val pinned: Boolean = false,
    private val note: String = "",
) : Installable {
    val displayName: String get() = details.name

    val displayVersion: String get() = details.version

    val channelLabel: String get() = channel.label

    /**
     * A new File is built from the stored path string on each read, left as is. By contrast,
     * resolveDir makes its path absolute.
     */
    override val installDir: File get() = File(installPath)

    val isSelected: Boolean get() = selected

    /**
     * This is exactly the negation of isSelected, so every item is either selected or disabled,
     * never both.
     */
    val isDisabled: Boolean get() = !isSelected

    val isOutdated: Boolean get() = Installer.isOutdated(this)

    /**
     * Validity requires both the channel label and the key to be non-empty, on top of
     * details.isValid.
     */
    val isValid: Boolean get() = channel.label != "" && key != "" && details.isValid

    fun resolveDir(resolvedPath: String? = null): File {
        // A non-null resolvedPath wins; otherwise the key is used as the path. A relative value
        // resolves against the process working directory, so key "tools/a" becomes <cwd>/tools/a.
        return resolveInstallFile(File(resolvedPath ?: key))
    }

    fun toJson(cutIcons: Boolean = false): JsonObject {
        return details.toJson(cutIcons)
    }

    fun toJsonString(): String {
        // Places the channel label and details.id between two table entries and ends with a
        // literal closing brace.
        return "${strings[2]}$channelLabel${strings[3]}${details.id}}"
    }

    fun copyWithPinned(pinned: Boolean): InstalledItem {
        // Carries details, channel, key, install path, selection and alias into a new item that
        // has the given pinned flag.
        return InstalledItem(details, channel, key, installPath, selected, alias, pinned)
    }

    fun isSameChannel(other: InstalledItem): Boolean {
        // Only the keys are compared; channel, details and flags play no part.
        return key == other.key
    }

    override fun toString(): String {
        return "${strings[0]}${details.name} ${details.version} $key"
    }

    override fun hashCode(): Int {
        var result = details.hashCode()
        result = result * 31 + channel.hashCode()
        result = result * 31 + key.hashCode()
        result = result * 31 + installPath.hashCode()
        result = result * 31 + (if (selected) 1 else 0)
        // A null alias contributes 0.
        result = result * 31 + (alias?.hashCode() ?: 0)
        result = result * 31 + (if (pinned) 1 else 0)
        result = result * 31 + note.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstalledItem) return false
        return details == other.details && channel == other.channel && key == other.key &&
            installPath == other.installPath && selected == other.selected && alias == other.alias &&
            pinned == other.pinned && note == other.note
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var key = 52
            var length = 14
            var index = -1
            var onSecondBlob = false
            while (true) {
                index++
                result[count++] = decodeString(key, toXorChars(blob.substring(index, index + length)))
                index += length
                if (index < blob.length) {
                    length = blob[index].code
                } else if (onSecondBlob) {
                    break
                } else {
                    // The remaining strings come from a second block with its own key.
                    onSecondBlob = true
                    blob = ""
                    key = 8
                    length = 10
                    index = -1
                }
            }
            result as Array<String>
        }

        @JvmStatic
        val ORDER: Comparator<InstalledItem> = InstalledItemComparator

        fun resolveInstallFile(path: File): File {
            // absoluteFile only prefixes a relative path with the working directory. It does not
            // resolve ".." segments or symbolic links.
            return path.absoluteFile
        }

        // Single-character strings get an extra XOR before decoding.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 116).toChar()
            return chars
        }

        // XOR-decodes the characters in place with a key that rotates every seven characters.
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) {
                    val s = String(chars)
                    return s.intern()
                }
                // With key 52, index 0 uses 52 xor 32 = 20. A one-character segment is first XORed
                // with 116 and then with 20, a combined 96.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 110
                    2 -> 6
                    3 -> 97
                    4 -> 107
                    5 -> 95
                    else -> 116
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
