package com.jetbrains.toolbox

import java.io.File
import java.util.Base64
import org.tinylog.a.W7

class PropertyFileWriter private constructor() {

    /**
     * Base64-decodes the item's encoded payload; returns null when the target file already holds exactly that content.
     */
    fun decodeIfChanged(item: Item, file: File): ByteArray? {
        val rawDescription = item.description().drop(encodedStrings[11].length)
        val bytes = Base64.getDecoder().decode(rawDescription.toByteArray(Charsets.UTF_8))

        if (!file.exists()) return bytes

        val unchanged = Base64.getEncoder()
            .encode(file.readBytes())
            ?.contentEquals(rawDescription.toByteArray(Charsets.UTF_8))
        return if (unchanged == true) null else bytes
    }

    /**
     * Merges the given properties with those already stored in the file at [path] and rewrites
     * the file when a stored value differs, a key is missing, or extra entries remain to be added.
     *
     * Keys stored in the file but absent from [props] keep their stored values.
     *
     * @param path the target file path
     * @param props key-value properties to write (base fields)
     * @param extras additional key-value properties to add if missing from the file
     */
    fun writeProperties(path: String, props: Map<String, String>, extras: Map<String, String> = emptyMap()) {
        val file = File(path)

        var appliedAny = !file.exists()

        val existingProps = LinkedHashMap<String, String>()

        val remainingBase = props.toMutableMap()
        val remainingExtras = (extras - props.keys).toMutableMap()

        if (file.exists()) {
            val fileProps = FileCopier.readProperties(file)
            for (key in fileProps.keys) {
                val value = fileProps[key]
                if (value == null) {
                    appliedAny = true
                    continue
                }
                if (remainingBase.containsKey(key)) {
                    appliedAny = appliedAny || value != remainingBase[key]
                    continue
                }
                remainingExtras.remove(key)
                existingProps += key to value
            }

            appliedAny = appliedAny || props.keys.any { !fileProps.keys.contains(it) }
        }

        if (appliedAny || remainingExtras.isNotEmpty()) {
            var content = encodedStrings[13]

            remainingBase.putAll(existingProps)
            remainingBase.putAll(remainingExtras)

            for (entry in remainingBase.keys) {
                content += "\n$entry=${remainingBase[entry]}"
            }

            file.writeText(content)
            file.setReadable(true, false)
            file.setWritable(true, true)
            file.setExecutable(true, true)
            applyFileSettings()
        }
    }

    fun applyFileSettings() {
        val executable = AppPaths.instance.findOnPath(encodedStrings[7])
        if (executable != null) {
            ProcessLauncher.executeAsUser(executable, listOf(encodedStrings[9]))
        } else {
            W7.i.a(encodedStrings[5])
        }
    }

    fun getFilePath(): String {
        val propsFile = FileCopier.resolveFile(File(AppPaths.instance.getConfigDirAbsolutePath()), encodedStrings[0])
        return propsFile.absolutePath
    }

    companion object {

        // Two packed segments of length-prefixed, XOR-encoded entries
        private val encodedStrings: Array<String> = Array(16) { "" }.also { table ->
            val next = unpack(table, 0, "", 0x56, 11)
            unpack(table, next, "", 0x62, 8)
        }

        @JvmStatic
        private fun unpack(table: Array<String>, start: Int, packed: String, key: Int, firstLength: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = xorDecode(key, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                val xk = when (i % 7) {
                    0 -> 54
                    1 -> 49
                    2 -> 26
                    3 -> 10
                    4 -> 71
                    5 -> 82
                    else -> 6
                }
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x06).toChar()
            return chars
        }
    }
}
