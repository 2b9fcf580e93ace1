/*
 * Manages a key=value desktop entry file and its icon. Icon bytes come from Base64 text in a
 * manifest and are returned only when they differ from the icon on disk. writeDesktopEntry merges
 * default fields, installed-only fields and customizations, and rewrites the file only when
 * something changed. It then runs an external helper through installDesktopEntry. Literal text
 * comes from the companion's decodedStrings table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import java.io.File
import java.util.Base64
import org.tinylog.b.VX

class DesktopEntryManager private constructor() {
    /**
     * Returns the decoded icon when no icon file exists or its content differs, and null when the
     * file already holds these bytes. Invalid Base64 throws before the file is checked.
     */
    fun getChangedIconBytes(feedItem: AppManifest, iconFile: File): ByteArray? {
        // Skips a prefix as long as table entry 1.
        val encodedIcon = feedItem.iconUrl.drop(decodedStrings[1].length)
        val newIconBuffer = encodedIcon
            .toByteArray()
            .let { iconStream -> Base64.getDecoder().decode(iconStream) }

        if (!iconFile.exists()) {
            return newIconBuffer
        }

        // Compares in encoded form: the file's bytes are re-encoded and matched against the
        // manifest text.
        val iconUnchanged = Base64.getEncoder().encode(iconFile.readBytes())
            ?.contentEquals(encodedIcon.toByteArray())

        return if (iconUnchanged == true) null else newIconBuffer
    }

    fun writeDesktopEntry(
        path: String,
        updatedDotDesktop: Map<String, String>,
        customizableFields: Map<String, String> = mapOf(),
    ) {
        // A missing file forces a write. An existing one is rewritten when a field differs, a
        // default is missing, or customizations remain.
        var shouldUpdateEntry = false
        val desktopFile = File(path)
            .apply {
                shouldUpdateEntry = !exists()
            }

        val userEdits = mutableMapOf<String, String>()
        val defaultsToApply = updatedDotDesktop.toMutableMap()

        // perform additional customizations on the .desktop file
        val extraFields = customizableFields.toMutableMap()

        val installedEntryContent = if (desktopFile.exists()) desktopFile.readKeyValueFile()
            else null

        if (installedEntryContent != null) {
            // Example: defaults {Name=A, Exec=B} and installed {Name=A, Exec=C, Icon=X}. Exec
            // differs, so an update is set, and Icon is kept as a user edit.
            for (key in installedEntryContent.keys) {
                val value = installedEntryContent[key]
                if (value == null) {
                    shouldUpdateEntry = true
                } else if (defaultsToApply.containsKey(key)) {
                    shouldUpdateEntry = shouldUpdateEntry || value != defaultsToApply[key]
                } else {
                    // keep fields that are present only in the installed entry
                    extraFields.remove(key)
                    // Dropping the key from extraFields makes the installed value win over a
                    // customization of the same key.
                    userEdits[key] = value
                }
            }
            if (!shouldUpdateEntry) {
                shouldUpdateEntry = updatedDotDesktop.keys
                    .any { defaultFieldName -> !installedEntryContent.keys.contains(defaultFieldName) }
            }
        }
        if (!shouldUpdateEntry && extraFields.isEmpty()) {
            return
        }

        // Output is a header line from table entry 2, then one key=value line per field, in merged
        // map order.
        var outputBuffer = decodedStrings[2]
        // User edits never share keys with defaults, while customizations applied last can
        // override a default.
        defaultsToApply.putAll(userEdits)
        defaultsToApply.putAll(extraFields)
        for (key in defaultsToApply.keys) {
            outputBuffer = "$outputBuffer\n$key=${defaultsToApply[key]}"
        }

        with(desktopFile) {
            writeText(outputBuffer)
            // Readable by everyone, writable and executable by the owner only.
            setReadable(true, false)
            setWritable(true, true)
            setExecutable(true, true)
        }
        installDesktopEntry()
    }

    fun installDesktopEntry() {
        // Runs the helper named by entry 5 with entry 6 as its argument. If none is found, it only
        // logs entry 15.
        val entryWrapper = AppPaths.instance.findExecutable(decodedStrings[5])
        when (entryWrapper != null) {
            true -> {
                ProcessHelper.runProcessWithTimeout(entryWrapper, listOf(decodedStrings[6]))
            }

            else -> {
                VX.j.a(decodedStrings[15])
                return
            }
        }
    }

    fun getDesktopDirPath(): String {
        return File(AppPaths.instance.roamingDirPath)
            .resolveChild(decodedStrings[0])
            .absolutePath
    }

    companion object {
        // string table, decoded from two encoded segments of length-prefixed chunks
        private val decodedStrings: Array<String> = run {
            // Both segments fill one 16-slot array in order, each with its own first chunk length
            // and key.
            val result = arrayOfNulls<String>(16)
            var count = 0
            val segments = listOf(
                Triple("", '\u000b'.code, 27),
                Triple("", '5'.code, 10),
            )
            for ((encoded, firstLength, key) in segments) {
                var chunkLength = firstLength
                var pos = -1
                while (true) {
                    pos++
                    result[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    if (pos >= encoded.length) {
                        break
                    }
                    chunkLength = encoded[pos].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 44
                    2 -> 56
                    3 -> 121
                    4 -> 6
                    5 -> 113
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
