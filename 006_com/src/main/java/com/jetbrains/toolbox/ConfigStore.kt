/*
 * Keeps a desktop entry file and an icon file up to date, and runs an external program after each
 * desktop entry write. decodeIconIfChanged removes a prefix from a feed item's icon text and
 * Base64-decodes the rest. It returns those bytes only when the icon file is missing or holds
 * different content. writeDesktopEntries merges new entries with the ones already in the file,
 * rewrites the file only when needed, and then calls refresh. Every fixed text used here comes
 * from the strings table, which the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import java.io.File
import java.util.Base64
import org.tinylog.kotlin.Logger

class ConfigStore private constructor() {

    fun decodeIconIfChanged(feedItem: FeedItem2, iconFile: File): ByteArray? {
        // The number of characters dropped equals the length of table entry 0; the dropped
        // characters are never checked. For example, a 5-character entry always drops the first
        // five.
        val iconData = feedItem.encodedIcon.drop(strings[0].length)
        val decodedBytes = Base64.getDecoder().decode(iconData.toByteArray(Charsets.UTF_8))

        // A missing icon file always gets the freshly decoded bytes.
        return if (!iconFile.exists()) {
            decodedBytes
        } else {
            // The comparison happens in Base64 form: the file's bytes are re-encoded and matched
            // against the icon text. Equal content returns null, so the caller can skip writing.
            val existingBytes = Base64.getEncoder().encode(iconFile.readBytes())
            if (existingBytes.contentEquals(iconData.toByteArray(Charsets.UTF_8))) null else decodedBytes
        }
    }

    /**
     * Writes the desktop entry file when its content needs updating, then refreshes.
     * @param path the file to write into
     * @param updatedDotDesktop the entries to write
     * @param customizableFields the entries that are only written when the existing file does not define them yet
     */
    fun writeDesktopEntries(
        path: String,
        updatedDotDesktop: Map<String, String>,
        customizableFields: Map<String, String> = emptyMap(),
    ) {
        val desktopFile = File(path)
        // A missing file forces a write even if every map is empty.
        var requiresUpdateDotDesktop = !desktopFile.exists()

        // Holds keys that exist in the file but not in the update, with their current values, so a
        // rewrite keeps them.
        val hiddenMap = LinkedHashMap<String, String>()
        val updatedMap = updatedDotDesktop.toMutableMap()
        val customMap = customizableFields.toMutableMap()

        if (desktopFile.exists()) {
            val properties = FileUtils.readProperties(desktopFile)
            for (key in properties.keys) {
                val value = properties[key]
                if (value == null) {
                    requiresUpdateDotDesktop = true
                    continue
                }

                if (updatedMap.containsKey(key)) {
                    // Once true it stays true; otherwise it turns true when the file's value
                    // differs, e.g. the file has Name=A and the update has Name=B.
                    requiresUpdateDotDesktop = if (!requiresUpdateDotDesktop) value != updatedMap[key] else true
                } else {
                    // A customizable key already in the file is dropped from customMap, so the
                    // existing value survives through hiddenMap.
                    customMap.remove(key)
                    hiddenMap[key] = value
                }
            }

            if (!requiresUpdateDotDesktop) {
                // A key in the update that the file lacks also forces a write.
                requiresUpdateDotDesktop = updatedDotDesktop.keys.any { !properties.keys.contains(it) }
            }
        }

        // A non-empty customMap means the file lacks at least one customizable key, so the write
        // goes ahead.
        if (!requiresUpdateDotDesktop && customMap.isEmpty()) {
            return
        }

        var iniContent = strings[6]

        // Entries are written in insertion order: updates first, then kept file entries, then
        // customizable ones. A customizable value replaces an update that has the same key.
        updatedMap.putAll(hiddenMap)
        updatedMap.putAll(customMap)

        for (key in updatedMap.keys) {
            iniContent += "\n$key=${updatedMap[key]}"
        }

        desktopFile.writeText(iniContent)
        // The file is readable by everyone, but writable and executable only by its owner.
        desktopFile.setReadable(true, false)
        desktopFile.setWritable(true, true)
        desktopFile.setExecutable(true, true)
        refresh()
    }

    fun refresh() {
        // Looks up the program named by entry 3 and runs it with entry 11 as its argument; if the
        // program isn't found, entry 12 is logged instead.
        val updatePath = AppPaths.findExecutable(strings[3])

        if (updatePath != null) {
            FileCopier.execute(updatePath, listOf(strings[11]))
        } else {
            Logger.a(strings[12]);
        }
    }

    fun getIconFolderPath(): String {
        return FileUtils.resolveChild(File(AppPaths.binDirPath), strings[13]).absolutePath
    }

    companion object {
        /**
         * Built once when the class loads; the code uses indices 0, 3, 6, 11, 12 and 13.
         */
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(16)
            // Both segments append to the same list, so the second segment's entries come after
            // the first segment's indices.
            decodeSegment("", 26, 47, result)
            decodeSegment("", 8, 125, result)
            return result.toTypedArray()
        }

        // The first chunk has a fixed length; every following chunk is preceded by its length character.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // Position starts at -1 so the first increment lands on 0. After each chunk, the
            // character at position gives the next chunk's length, and the next increment skips
            // it.
            var length = firstLength
            var position = -1
            while (true) {
                position++
                into.add(unmask(key, prepare(data.substring(position, position + length))))
                position += length
                if (position >= data.length) break
                length = data[position].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // A single-character chunk gets an extra xor before the general unmask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 81
                    2 -> 71
                    3 -> 55
                    4 -> 37
                    5 -> 96
                    else -> 55
                }
                // Each character is xored with the key combined with a mask that repeats every 7
                // indices; running the same xor again restores the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
