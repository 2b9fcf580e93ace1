/*
 * Scans installed application entries and builds AppItem results from them. scanEntries fills
 * entriesByName (one metadata object per description) and a keyword list, then calls the subclass
 * hook onScanFinished. That hook is expected to call scanPath, isExcluded and addResult, which
 * read that state and append to the same results list scanEntries returns. Only results is cleared
 * at the start of each scan; entriesByName and keywords carry over between calls. All log and key
 * text comes from the strings table, which is built once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.io.IOException
import java.util.Locale
import org.tinylog.a.W7

abstract class BaseScanner {
    /**
     * Keyed by description text; parseDescriptor later looks items up here by a descriptor path,
     * so an unmatched path drops that candidate.
     */
    private val entriesByName = mutableMapOf<String, fR>()
    private val keywords = mutableListOf<String>()

    private val results = mutableListOf<AppItem>()

    companion object {
        // Indexed by fixed positions throughout the class; the table has 56 slots.
        private val strings: Array<String> = buildTable()

        // Builds the string table from the packed segments.
        private fun buildTable(): Array<String> {
            // Every segment is cut into chunks, and the character just after a chunk gives the
            // next chunk's length. The first chunk's length is '#'.code, which is 35. Each chunk
            // is decoded with the current key and stored in the next slot.
            val table = arrayOfNulls<String>(56)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = '#'.code
            var key = 1
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, prepare(source.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = source[pos].code
                    continue
                }
                // Two segments are read in turn, with key 1 and then key 43, and the loop ends
                // after the key-43 segment runs out.
                if (key == 43) {
                    break
                }
                // second packed segment
                source = ""
                length = source.length
                chunkLength = 4
                key = 43
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a single-character chunk gets this extra xor with 0x1f before the main decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 characters and is combined with the key. For example,
                // with key 1, index 9 gives 9 % 7 = 2, so the mask is 117 and the character is
                // xored with 1 xor 117 = 116.
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 105
                    2 -> 117
                    3 -> 10
                    4 -> 8
                    5 -> 69
                    else -> 31
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal table entries share one String instance.
            return String(chars).intern()
        }
    }

    fun scanEntries(entries: List<ItemId>): List<AppItem> {
        // results is the list returned to the caller, so items added by onScanFinished also end up
        // in it.
        results.clear()

        entries.forEach { item ->
            try {
                val mm = item.withHashedKey()
                val desc = mm.a(strings[4])?.let { toObject(it).a(strings[48])?.c("") }
                if (desc.isNullOrEmpty()) {
                    // Items without a description are skipped and add no keywords.
                    return@forEach
                }

                val prevItem = entriesByName[desc]
                if (prevItem != null) {
                    val prevItemMeta = toObject(prevItem.a(strings[16]))
                    val prevItemRev = getInt(prevItemMeta.a(strings[14]), 0)
                    // An entry already stored is kept unless this item's revision count is lower
                    // than the stored revision (missing revision reads as 0).
                    if (item.getRevisionCount() >= prevItemRev) {
                        return@forEach
                    }
                }

                entriesByName[desc] = mm
                // Only words of four or more characters become keywords. For example, "Foo Studio
                // Pro" yields just "studio".
                item.getPrefixedName().split(" ").filter { it.isNotBlank() }.forEach { word ->
                    val label = word.trim().lowercase(Locale.getDefault())
                    if (label.length > 3) {
                        keywords.add(label)
                    }
                }
                item.getTitle().lowercase(Locale.getDefault()).let { title ->
                    if (title.length > 3) {
                        keywords.add(title)
                    }
                }
            } catch (t: Throwable) {
                W7.i.d(t, "${strings[10]}${item.getName()} ${item.getTitle()}${strings[11]}${t.message}")
            }
        }

        W7.i.b("${strings[41]}${entriesByName.keys.joinToString(strings[53])}")
        W7.i.b("${strings[22]}${keywords.joinToString(strings[6])}")
        // Runs after entriesByName and keywords are filled, so subclass scanning can rely on them.
        onScanFinished()

        return results
    }

    abstract fun onScanFinished()

    /**
     * The three fixed substrings match case-insensitively. Keywords match against the lowercased
     * path, so any path containing a known app keyword is treated as excluded.
     */
    protected fun isExcluded(path: String): Boolean {
        if (path.contains(strings[23], true)) {
            return true
        }

        if (path.contains(strings[24], true)) {
            return true
        }

        if (path.contains(strings[35], true)) {
            return true
        }

        val lcPath = path.lowercase(Locale.getDefault())

        for (label in keywords) {
            if (label.length > 3 && lcPath.contains(label)) {
                return true
            }
        }

        return false
    }

    protected fun scanPath(path: String, currentMatch: String? = null) {
        if (path.isEmpty()) {
            return
        }

        val file = File(path)
        if (!file.exists()) {
            return
        }

        // On macOS, paths outside the fixed prefix are ignored, and currentMatch is not passed on,
        // so the icon always comes from the default location.
        if (Settings2.isMac()) {
            if (!path.startsWith(strings[54])) {
                return
            }

            val prefix = file.canonicalPath
            val descriptorFile = File(file, strings[38])
            val jsonPath = descriptorFile.absolutePath

            parseDescriptor(prefix, jsonPath)
        } else {
            val prefix = file.canonicalPath
            val descriptorFile = File(file, strings[21])
            val propsPath = descriptorFile.absolutePath

            parseDescriptor(prefix, propsPath, currentMatch)
        }
    }

    private fun parseDescriptor(prefix: String, descriptorPath: String, currentMatch: String? = null) {
        val file = File(descriptorPath)
        val descriptorExists = file.exists()
        W7.i.b("${strings[3]}$descriptorPath${strings[28]}$descriptorExists")
        if (!descriptorExists) {
            return
        }

        // Descriptors over 1024 bytes are rejected before reading.
        if (file.length() > 1024) {
            // do not support such large descriptors
            W7.i.c("$descriptorPath${strings[7]}")
            return
        }

        val content = try {
            file.readText()
        } catch (e: IOException) {
            W7.i.c(e)
            return
        }

        W7.i.b("${strings[5]}$prefix${strings[50]}$content")

        val parent = file.parentFile

        val shortcutFile = FileUtils.resolveChild(parent, strings[8])

        val lines = content.split("")
        // Anything other than exactly two parts is silently ignored.
        if (lines.size != 2) {
            return
        }

        // A readable shortcut file takes precedence. If it is absent or fails to parse, a
        // descriptor is built from the two parts, using the second for both path and name and the
        // first as version.
        val shortcutDesc = if (shortcutFile.exists()) {
            try {
                val shortcutContent = shortcutFile.readText()
                val obj = PluginDescriptor.serializer()
                config.a(obj, shortcutContent)
            } catch (t: Throwable) {
                W7.i.c(t, strings[25])
                null
            }
        } else {
            null
        } ?: PluginDescriptor(lines[1], lines[1], lines[0])

        // A descriptor only produces a result if its path matches a description recorded by
        // scanEntries.
        val knownItem = entriesByName[shortcutDesc.getPath()]
        if (knownItem == null) {
            W7.i.c("${strings[44]}${shortcutDesc.getPath()}")
            return
        }

        val metaCopy = knownItem.C()
        val shortcut = toObject(metaCopy.a(strings[40]))

        if (Settings2.isMac()) {
            shortcut.a(strings[36], false)
        }

        metaCopy.a(strings[26], shortcutDesc.getName())
        metaCopy.a(strings[19], shortcutDesc.getVersion())
        metaCopy.c(strings[39], shortcut)

        val bytecodeName = getString(toObject(metaCopy.a(strings[39])).a(strings[1]), "")
        // When the metadata names a file, that file must exist under the install prefix or the
        // candidate is dropped.
        if (bytecodeName.isNotEmpty()) {
            val bytecodeFile = File(prefix, bytecodeName)
            if (!bytecodeFile.isFile) {
                W7.i.b("${strings[27]}$content${strings[15]}$bytecodeName")
                return
            }
        }

        // look for icons

        val iconFile = if (currentMatch != null) {
            File(currentMatch).takeIf { it.exists() }
        } else {
            null
        } ?: run {
            val childDirectories = FileUtils.resolveChild(File(prefix), strings[46])
            FileUtils.resolveChild(
                childDirectories,
                strings[34],
            )
        }

        // Only Windows logs a missing icon; on every platform a missing icon is passed as null.
        if (Settings2.isWindows() && !iconFile.exists()) {
            W7.i.c("${strings[49]}$prefix")
        }

        val app = AppItem.factory.createWithSources(
            metaCopy,
            prefix,
            "${strings[45]}${shortcutDesc.getVersion()}",
            if (iconFile.exists()) iconFile.canonicalPath else null
        )

        W7.i.b("${strings[9]}$app${strings[51]}$prefix")
        results.add(app)
    }

    protected fun addResult(item: AppItem) {
        // Incomplete items are logged and dropped, so only complete items reach the returned list.
        if (!item.isComplete()) {
            W7.i.d("${strings[42]}${item.describe()}")
            return
        }

        results.add(item)
    }
}
