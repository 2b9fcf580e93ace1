/*
 * ConfigFileManager merges key=value settings into a properties file, compares encoded content
 * against a file on disk, runs a helper found on the PATH, and builds a config path.
 * writeProperties reads the existing file through FileCopier.readProperties and merges it with the
 * caller's properties and env. It rewrites the file only when something differs, then always calls
 * persist afterwards. Every literal it uses comes from the companion's lookupStrings table, which
 * is filled once, when the class is first used, by two unpack calls in sequence.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.Arrays
import java.util.Base64
import kotlin.b.sU
import org.tinylog.a.W7

class ConfigFileManager private constructor() {
    /**
     * Returns null when the file already holds exactly the bytes described by the entry, and
     * otherwise returns the decoded bytes. The result of entry.description.c(...) is treated as
     * Base64 text. If the file is missing, the decoded bytes are returned without any comparison.
     * Otherwise the file's bytes are re-encoded to Base64 and compared byte-for-byte with that
     * text.
     */
    fun decodeIfChanged(entry: ProductEntry, file: File): ByteArray? {
        val encoded = entry.description.c(lookupStrings[1].length)
        val data = Base64.getDecoder().decode(encoded.toByteArray())
        if (!file.exists()) return data
        val existingEncoded = Base64.getEncoder().encode(file.readBytes())
        val isEqual = existingEncoded?.let { Arrays.equals(it, encoded.toByteArray()) }
        return if (isEqual == true) null else data
    }

    /**
     * Keys in properties always win. Existing keys not in properties keep their file values and
     * block the same key in env, and env only adds keys found in neither. Example: properties
     * {a=1}, env {a=9, b=2}, file {a=1, c=3}: mergedEnv starts as {b=2}, c is kept, and a matches,
     * so modified stays false. Because b is pending, the file is rewritten as the header line then
     * a=1, c=3, b=2, in insertion order.
     */
    fun writeProperties(configPath: String, properties: Map<String, String>, env: Map<String, String> = emptyMap()) {
        val file = File(configPath)
        var modified = !file.exists()
        val newProps = mutableMapOf<String, String>()
        val mergedProps = properties.toMutableMap()
        val mergedEnv = (env - properties.keys).toMutableMap()

        if (file.exists()) {
            val lines = FileCopier.readProperties(file)
            for (key in lines.keys) {
                val value = lines[key]
                // A key whose value comes back null counts as a change, and that key is dropped
                // from the rewritten file.
                if (value == null) {
                    modified = true
                    continue
                }
                if (mergedProps.containsKey(key)) {
                    modified = modified || value != mergedProps[key]
                    continue
                }
                // Removing the key here means env can never overwrite a value the file already
                // has.
                mergedEnv.remove(key)
                val pair = key to value
                newProps[pair.first] = pair.second
            }

            // This also catches properties that are new to the file, even when every existing
            // value matched.
            if (!modified) {
                modified = properties.keys.any { key -> !lines.keys.contains(key) }
            }
        }

        // The file is left untouched only if nothing differs and env has nothing new to add.
        if (!modified && mergedEnv.isEmpty()) return

        var output = lookupStrings[8]
        // newProps and mergedEnv share no keys with mergedProps or each other, so these putAll
        // calls only append and never overwrite.
        mergedProps.putAll(newProps)
        mergedProps.putAll(mergedEnv)
        for (entry in mergedProps) {
            output += "\n${entry.key}=${entry.value}"
        }

        file.writeText(output)
        // Afterwards the file is readable by everyone, but writable and executable only by its
        // owner.
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, true)

        persist()
    }

    fun persist() {
        // If lookupStrings[7] resolves on the PATH, that file is run through
        // ProcessManager.runWithTimeout with sU.a(lookupStrings[5]). Otherwise lookupStrings[4] is
        // passed to W7.i.a.
        val marker = AppPaths.findOnPath(com.jetbrains.toolbox.ConfigFileManager.lookupStrings[7])
        if (marker != null) {
            ProcessManager.runWithTimeout(marker, sU.a(com.jetbrains.toolbox.ConfigFileManager.lookupStrings[5]))
        } else {
            W7.i.a(com.jetbrains.toolbox.ConfigFileManager.lookupStrings[4])
        }
    }

    fun getConfigPath(): String {
        val dir = File(AppPaths.getConfigDirPath())
        return FileCopier.resolveChild(dir, com.jetbrains.toolbox.ConfigFileManager.lookupStrings[6]).absolutePath
    }
    companion object {
        // The strings come from two packed segments, each decoded with its own seed.
        @Suppress("UNCHECKED_CAST")
        private val lookupStrings = arrayOfNulls<String>(16).also { strings ->
            val next = unpack("", '5'.code, 100, strings, 0)
            // The first call returns the index just after its last filled slot, so the second
            // segment continues from there and does not overwrite the first.
            unpack("", ','.code, 115, strings, next)
        } as Array<String>

        // Each chunk is preceded by a char holding its length; the first length is given separately.
        private fun unpack(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
            // The loop reads a chunk, moves past it, and stops once position reaches the end.
            // Otherwise the next char's code becomes the following chunk's length. The return
            // value is the next free slot in target.
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                target[index++] = decode(seed, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
            return index
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char chunks get this extra XOR with 0x6c before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            // The key cycles through seven values by index % 7. Example: seed 100 at index 8 gives
            // index % 7 = 1, so key 90 and a mask of 100 xor 90 = 62. Seed 115 at index 0 gives
            // 115 xor 22 = 101.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 22
                    1 -> 90
                    2 -> 102
                    3 -> 18
                    4 -> 70
                    5 -> 26
                    else -> 108
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
