/*
 * Writes and applies a properties-style configuration file. decodeIfChanged Base64-decodes text
 * derived from content.description and returns null when the existing file already matches it.
 * writeProperties merges new values, entries already in the file and missing defaults. It rewrites
 * the file only when something differs, sets its permissions, then calls applyFile, which runs an
 * executable found through ToolboxEnvironment or logs when none is found. All constants come from
 * one table in the companion, decoded in two passes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.Arrays
import java.util.Base64
import kotlin.b.sU
import kotlin.b.te
import kotlin.h.vg
import kotlin.rX
import kotlin.text.BT
import kotlin.text.StringsKt
import org.tinylog.a.W7

class ConfigFileWriter private constructor() {

    fun decodeIfChanged(content: EncodedContent, file: File): ByteArray? {
        // The text is StringsKt.c applied to the description with the length of strings[15]; that
        // same text is both decoded and compared below.
        val text: String = StringsKt.c(content.description, strings[15].length)
        val decoded: ByteArray = Base64.getDecoder().decode(text.toByteArray(BT.a))
        // When the file is missing, the decoded bytes are always returned.
        if (!file.exists()) {
            return decoded
        }
        val encodedFile: ByteArray = Base64.getEncoder().encode(vg.c(file))
        // Both sides are compared in Base64 form: vg.c's result for the file is encoded and
        // compared byte for byte with the text, so null means they already agree.
        return if (Arrays.equals(encodedFile, text.toByteArray(BT.a))) null else decoded
    }

    // Entries already in the file but absent from [values] are kept; [defaults] are only written when missing.
    fun writeProperties(path: String, values: Map<String, String>, defaults: Map<String, String> = te.a()) {
        val file: File = File(path)
        // A missing file counts as changed, so it is always written.
        var changed: Boolean = !file.exists()
        val kept: MutableMap<String, String> = LinkedHashMap()
        val merged: MutableMap<String, String> = te.c(values)
        // Defaults whose keys also appear in values are dropped at once, so a default never
        // overrides a given value.
        val missing: MutableMap<String, String> = te.c(defaults - values.keys)
        if (file.exists()) {
            val properties = FileUtils.readProperties(file)
            val iterator = properties.keys.iterator()
            while (iterator.hasNext()) {
                val key: String = iterator.next()
                val value: String? = properties[key]
                // A key with a null value marks the file as changed.
                if (value == null) {
                    changed = true
                } else if (merged.containsKey(key)) {
                    // Once changed is true, it stays true; otherwise it becomes true when the
                    // stored value differs from the new one.
                    changed = if (changed || value != merged[key]) true else false
                } else {
                    // A key in the file but not in values keeps its current value, and a default
                    // for it is no longer treated as missing.
                    missing.remove(key)
                    val pair = rX(key, value)
                    kept.put(pair.a(), pair.b())
                }
            }
            if (!changed) {
                // New keys also count as a change, e.g. values {a=1, b=2} against a file holding
                // {a=1} gives changed = true because b is absent.
                changed = if (values.keys.any { key -> !properties.keys.contains(key) }) true else false
            }
        }
        // Returns without touching the file when every value matches and no default is missing.
        if (!changed && missing.isEmpty()) {
            return
        }
        // strings[10] heads the text, and each entry is appended on its own line as key=value.
        var text: String = strings[10]
        // Kept keys exclude keys already in merged, and missing excludes both values' keys and
        // kept keys, so neither putAll overwrites a given value.
        merged.putAll(kept)
        merged.putAll(missing)
        val keyIterator: MutableIterator<String> = merged.keys.iterator()
        while (keyIterator.hasNext()) {
            val key: String = keyIterator.next()
            text = "$text\n$key=${merged[key]}"
        }
        vg.a(file, text, null, 2, null)
        // Readable by everyone, but writable and executable only by the owner, because ownerOnly
        // is true.
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, true)
        // applyFile runs only after an actual write.
        applyFile()
    }

    fun applyFile() {
        // When findExecutable returns null, only strings[14] is logged and nothing runs.
        val file: File? = ToolboxEnvironment.findExecutable(strings[8])
        if (file != null) {
            ShellExecutor.runWithMode(file, sU.a(strings[4]))
        } else {
            W7.i.a(strings[14])
        }
    }

    val configPath: String
        get() {
            // Computed on every read by resolving strings[0] against the logs path.
            return FileUtils.resolve(File(ToolboxEnvironment.getLogsPath()), strings[0]).absolutePath
        }

    companion object {
        // Decodes the obfuscated string table in two passes with different keys.
        private val strings: Array<String> = run {
            val result: Array<String?> = arrayOfNulls<String>(16)
            var count: Int = 0
            var data: String = ""
            var length: Int = "".length
            var chunk: Int = 11
            var offset: Int = -1
            // The first pass uses chunk length 11 and key 55; the second pass continues filling
            // the same array from count.
            var key: Int = 55
            var secondPass: Boolean = false
            while (true) {
                offset++
                result[count++] = decrypt(key, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                // After the first data string is used up, the state is reset for the second pass;
                // when the second is used up, the loop ends.
                if (secondPass) {
                    break
                }
                secondPass = true
                data = ""
                length = "".length
                chunk = 28
                offset = -1
                key = 109
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x6f.
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, at index 3 with key 55 the effective XOR is 103 xor 55 = 80.
                val mask: Int = when (index % 7) {
                    0 -> 25
                    1 -> 11
                    2 -> 41
                    3 -> 103
                    4 -> 52
                    5 -> 118
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
