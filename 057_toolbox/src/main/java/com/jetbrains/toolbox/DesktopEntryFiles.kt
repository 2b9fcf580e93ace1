/*
 * Writes key=value desktop entry files and checks icon data, taking every fixed text from a string
 * table built in the init block. writeDesktopFile merges required fields, values already in the
 * file and optional fields. It skips the write when nothing would change; otherwise it rewrites
 * the file, sets permissions and then calls deleteDesktopEntry to run an external helper.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import java.io.File
import java.util.Base64
import org.tinylog.kotlin.Logger

object DesktopEntryFiles {

    // String table, decoded once when the object is initialised
    private val strings: Array<String>

    /**
     * Splits each encoded string into chunks, where each chunk's length is the char code just
     * before it (the first length is preset) and position++ skips that length char. When the first
     * string is used up, the loop runs once more with a second string, length and key, then stops.
     */
    init {
        val table = arrayOfNulls<String>(16)
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 26
        var position = -1
        var key = 38
        var lastPart = false
        while (true) {
            position++
            table[index++] = decodeChunk(key, unmaskShortChunk(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (lastPart) break
            encoded = ""
            length = encoded.length
            chunkLength = 15
            position = -1
            key = 75
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
    }

    /**
     * Returns the icon Base64 decoded as a ByteArray, or null if [iconFile] already holds the same icon
     */
    fun decodeIconIfChanged(feedItem: ToolboxItem, iconFile: File): ByteArray? {
        // Drops a prefix as long as strings[0]; decoding runs before the file check, so invalid
        // Base64 throws even when the file holds the same icon.
        val encodedIcon = feedItem.iconData().drop(strings[0].length)
        val iconBytes = Base64.getDecoder().decode(encodedIcon.toByteArray(Charsets.UTF_8))
        // if there's an existing icon, compare its encoded form with the new one
        if (iconFile.exists()) {
            val encodedFileIcon = Base64.getEncoder().encode(iconFile.readBytes())
            // Compares the Base64 text of the file's bytes with the new encoded text, so only an
            // identical encoding returns null.
            if (encodedFileIcon?.contentEquals(encodedIcon.toByteArray()) == true) return null
        }
        return iconBytes
    }

    /**
     * Rewrite the fields of [updatedDotDesktop] in the desktop entry at [path]
     */
    fun writeDesktopFile(
        path: String,
        updatedDotDesktop: Map<String, String>,
        customizableFields: Map<String, String> = emptyMap()
    ) {
        val inputFile = File(path)
        val newDesktopEntry = !inputFile.exists()
        var contentNotEqual = newDesktopEntry
        val nonChangingValues = mutableMapOf<String, String>()
        val desktopEntryContent = updatedDotDesktop.toMutableMap()
        val optionalContent = customizableFields.toMutableMap()
        if (inputFile.exists()) {
            val currentProperties = inputFile.readProperties()
            // A key that the update also sets marks a change only when its value differs; any
            // other key keeps its file value and is removed from the optional fields, so optional
            // defaults never replace existing values; a null value counts as a change.
            currentProperties.keys.forEach { key ->
                currentProperties[key]?.let { value ->
                    if (desktopEntryContent.containsKey(key)) {
                        contentNotEqual = contentNotEqual || desktopEntryContent[key] != value
                    } else {
                        optionalContent.remove(key)
                        nonChangingValues[key] = value
                    }
                } ?: run {
                    contentNotEqual = true
                }
            }
            if (!contentNotEqual) {
                // A key the update adds but the file lacks also counts as a change.
                contentNotEqual = updatedDotDesktop.keys.any { key -> !currentProperties.keys.contains(key) }
            }
        }
        // Nonempty optional fields force a rewrite even when every required value matches: with
        // file Name=A, Icon=x, update {Name=A} and optional {Icon=y, Comment=c}, Comment remains,
        // so the file is rewritten with Icon=x kept.
        if (!contentNotEqual && optionalContent.isEmpty()) {
            return
        }
        var desktopFileContent = strings[14]
        // Written order is updated fields, kept file values, then optional fields; an optional key
        // equal to an updated key replaces that value in place.
        desktopEntryContent.putAll(nonChangingValues)
        desktopEntryContent.putAll(optionalContent)
        desktopEntryContent.keys.forEach { key ->
            desktopFileContent += "\n$key=${desktopEntryContent[key]}"
        }
        inputFile.writeText(desktopFileContent)
        inputFile.setReadable(true, false)
        inputFile.setWritable(true, true)
        inputFile.setExecutable(true, true)
        deleteDesktopEntry()
    }

    /**
     * Runs the looked-up helper executable, or logs when it cannot be found
     */
    fun deleteDesktopEntry() {
        // also returns the found path, so the log call runs only when no executable is found.
        AppPaths.findExecutable(strings[7])?.also { updateDesktopDatabase ->
            ProcessRunner.executeAs(updateDesktopDatabase, listOf(strings[10]))
        } ?: Logger.a(strings[11])
    }

    val desktopFilePath: String
        get() {
            val toolboxCliDir = File(AppPaths.configDirPath)
            return toolboxCliDir.resolveFile(strings[4]).absolutePath
        }

    private fun unmaskShortChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 49
                1 -> 75
                2 -> 69
                3 -> 15
                4 -> 40
                5 -> 48
                else -> 33
            }
            // Each char is XORed with key xor a mask that repeats every 7 positions, so index 8
            // uses mask 75 because 8 % 7 is 1.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
