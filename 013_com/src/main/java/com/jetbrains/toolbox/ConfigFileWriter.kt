/*
 * Writes a key=value config file, compares a file's bytes against a Base64 hash string, and
 * resolves the config path under the log directory. mergeAndWrite merges stored entries with new
 * values and defaults and rewrites the file only when something differs. It then calls
 * publishConfig, which runs a resolved executable or writes a log message. All fixed text comes
 * from the shared strings table, which is filled when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.tinylog.Za.ZVk

class ConfigFileWriter private constructor() {
    fun readChangedContent(
        product: ProductInfo2,
        file: File,
    ): ByteArray? {
        // The first strings[9].length characters are a prefix and are dropped; the rest is Base64
        // text.
        val encoded = product.hash.drop(strings[9].length)
        val filler = Base64.getDecoder().decode(encoded.toByteArray(StandardCharsets.UTF_8))
        // A missing file counts as changed, so the decoded bytes are returned.
        if (!file.exists()) return filler
        val localHash = Base64.getEncoder().encode(file.readBytes())
        // Base64 of the file's bytes equal to the hash text means the file is unchanged, so null
        // is returned.
        return if (localHash.contentEquals(encoded.toByteArray(StandardCharsets.UTF_8))) null else filler
    }

    fun mergeAndWrite(
        path: String,
        values: Map<String, String>,
        defaults: Map<String, String> = emptyMap(),
    ) {
        val debug = InstalledTool.isDebug()
        val file = File(path)
        // A missing file always forces a write.
        var changed = !file.exists()

        val keptEntries = mutableMapOf<String, String>()
        val merged = values.toMutableMap()
        // Defaults stay here only while their key is absent from the file's extra entries, and are
        // written after everything else.
        val missingDefaults = defaults.toMutableMap()

        var content: String? = null
        // with the flag off, the first stored value takes the place of the header
        var interrupted = false

        if (file.exists()) {
            val properties = readProperties(file)
            for (key in properties.keys) {
                val str = properties[key]
                // With debug off, only the first stored value is read before the loop stops.
                if (!debug) {
                    content = str
                    interrupted = true
                    break
                }
                if (str != null) {
                    if (merged.containsKey(key)) {
                        // A stored value that differs from the new one for the same key marks the
                        // file changed.
                        changed = changed || str != merged[key]
                    } else {
                        missingDefaults.remove(key)
                        val entry = key to str
                        // Keys that are only in the file are carried over unchanged.
                        keptEntries[entry.first] = entry.second
                    }
                } else {
                    changed = true
                }
            }
            // A new key that is missing from the file also counts as a change, but only in debug
            // mode.
            if (!interrupted && !changed) changed = debug && values.keys.any { it !in properties.keys }
        }

        if (!interrupted) {
            if (!changed) {
                // Nothing differs and no default is missing, so the method returns without writing
                // or publishing.
                if (missingDefaults.isEmpty()) return
            }
            content = strings[12]
        }

        // values come first, then entries kept from the file, then missing defaults.
        merged.putAll(keptEntries)
        merged.putAll(missingDefaults)
        var complete = true
        for (key in merged.keys) {
            content = "$content\n$key=${merged[key]}"
            // With debug off, one line is appended and complete becomes false, so no file is
            // written.
            if (!debug) {
                complete = false
                break
            }
        }

        if (complete) {
            file.writeText(content!!)
            // Read access goes to every user; write and execute go to the owner only.
            file.setReadable(true, false)
            file.setWritable(true, true)
            file.setExecutable(true, true)
        }
        publishConfig()
    }

    fun publishConfig() {
        val release: Boolean = InstalledTool.isRelease()
        val file = AppPaths.resolveExecutable(strings[8])
        if (file != null) {
            ProcessFileManager.instance.runWithCallbacks(file, listOf(strings[2]))
            // Outside release mode a successful run ends here; a release build or a missing
            // executable reaches the log call.
            if (!release) {
                return
            }
        }
        ZVk.Zd.Za(strings[5])
    }

    fun getConfigPath(): String {
        val dir = File(AppPaths.logDirPath)
        // The file named by strings[13] sits inside the log directory.
        return resolve(dir, strings[13]).absolutePath
    }

    companion object {
        // decoded when the class loads; the second table uses key 1
        private val strings: Array<String> = run {
            val arr = arrayOfNulls<String>(16)
            var idx = 0

            var data = ""
            var length = data.length
            var chunkLength = 4
            var pos = -1
            var key = 2
            var secondTable = false

            while (true) {
                pos++
                arr[idx++] = decodeString(key, prepareKey(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondTable) break

                data = ""
                length = data.length
                chunkLength = 18
                pos = -1
                key = 1
                secondTable = true
            }

            @Suppress("UNCHECKED_CAST")
            arr as Array<String>
        }

        private fun prepareKey(s: String): CharArray {
            val r = s.toCharArray()
            if (r.size < 2) r[0] = (r[0].code xor 3).toChar()
            return r
        }

        private fun decodeString(
            i: Int,
            cs: CharArray,
        ): String {
            for ((j, ch) in cs.withIndex()) {
                val keyByte = when (j % 7) {
                    0 -> 113
                    1 -> 117
                    2 -> 58
                    3 -> 59
                    4 -> 104
                    5 -> 20
                    else -> 3
                }
                // Each char is XORed with i XOR a key byte that cycles every 7 positions.
                cs[j] = (ch.code xor (i xor keyByte)).toChar()
            }
            return String(cs).intern()
        }
    }
}
