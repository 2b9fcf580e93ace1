/*
 * Decides whether a key=value file at a given path needs rewriting, merges its entries and writes
 * it out, and separately checks whether a feed item's Base64 icon differs from an icon file on
 * disk. All methods read a string table that the companion object builds once, at class
 * initialisation, from packed data. writeDesktopFile compares the file's current entries with the
 * requested ones; only when something differs, or a customizable field is still unset, does it
 * write the file, set permissions and then call writeLauncherScript. decodeIconIfChanged returns
 * decoded bytes only when an update is needed, and null otherwise.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlin.h.a
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.Base64
import java.util.Arrays

class DesktopFileUpdater {

    companion object {
        /**
         * Both unpack calls fill one list, so the indexes used below count across the entries of
         * both calls, in call order.
         */
        private val strings: Array<String> = ArrayList<String>(16).also {
            unpack("", 4, 90, it)
            unpack("", ','.code, 102, it)
        }.toTypedArray()

        // Every packed entry is preceded by a char holding its length; the first length is passed in.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            // Starting at -1 makes the increment at the loop top land on 0 for the first entry;
            // after each entry, index points at the next length char and the increment skips it,
            // e.g. first length 3 reads chars 0..2, the length is read at 3 and the next entry
            // starts at 4.
            var index = -1
            while (true) {
                index++
                into.add(decode(key, packed.substring(index, index + length).toCharArray()))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
        }

        /**
         * Each char is XORed with key XOR a mask chosen by position modulo 7, so position 8 uses
         * the same mask as position 1; interning makes equal entries share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 110
                    2 -> 124
                    3 -> 102
                    4 -> 71
                    5 -> 121
                    else -> 46
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun decodeIconIfChanged(feedItem: FeedItem, iconFile: File): ByteArray? {
        val encodedIcon = feedItem.B().c(strings[10].length)
        // Decoding happens before any file check, so a malformed string throws
        // IllegalArgumentException even when the icon file is absent.
        val rawString = Base64.getDecoder().decode(encodedIcon.toByteArray())
        if (!iconFile.exists()) {
            return rawString
        }
        // The comparison is between encoded forms, so the file counts as unchanged only when the
        // feed text is exactly the standard, padded Base64 of its bytes.
        val serializedString = Base64.getEncoder().encode(iconFile.readBytes())
        val serializedFeedItem = encodedIcon.toByteArray()

        val hasChangedIconContent = !Arrays.equals(serializedString, serializedFeedItem)
        return if (hasChangedIconContent) rawString else null
    }

    fun writeDesktopFile(path: String,
                         updatedDotDesktop: Map<String, String>,
                         customizableFields: Map<String, String> = emptyMap()
    ) {
        val file = File(path)
        // A missing file always counts as changed, so the first call writes it.
        var isDesktopFileChanged = !file.exists()
        val props = mutableMapOf<String, String>()
        val updatedProps = updatedDotDesktop.toMutableMap()
        val customizedProps = customizableFields.toMutableMap()

        if (file.exists()) {
            val current: Map<String, String> = FileUtils.readProperties(file)
            // Keys also in updatedDotDesktop mark a change when their value differs; any other key
            // keeps its current value and is dropped from customizedProps, so an existing entry
            // wins over a customizable default.
            current.keys.forEach { kk ->
                val key = kk.toString()
                val vv = current[key]?.toString()
                if (vv != null) {
                    if (updatedDotDesktop.containsKey(key)) {
                        isDesktopFileChanged = isDesktopFileChanged || vv != updatedProps[key]
                    } else {
                        customizedProps.remove(key)
                        props[key] = vv
                    }

                } else {
                    isDesktopFileChanged = true
                }
            }

            // Only when no difference is found yet does the check for requested keys that the file
            // lacks run; any such key forces a rewrite.
            if (!isDesktopFileChanged) {
                val shouldHaveMoreProps = updatedDotDesktop.keys.any { key -> key !in current.keys }
                isDesktopFileChanged = isDesktopFileChanged || shouldHaveMoreProps
            }
        }

        // A customizable field absent from the file also forces a write, even when every requested
        // value already matches.
        if (isDesktopFileChanged || customizedProps.isNotEmpty()) {
            val contentToSerialize = StringBuilder(strings[9])
            // Later putAll calls win on shared keys, so customized values override both requested
            // and kept entries.
            updatedProps.putAll(props)
            updatedProps.putAll(customizedProps)
            // toMutableMap returns a LinkedHashMap, so lines follow updatedDotDesktop order, then
            // the kept and customized keys, each after a newline.
            updatedProps.keys.forEach { k ->
                contentToSerialize.append("\n")
                        .append(k)
                        .append("=")
                        .append(updatedProps[k])
            }
            file.a(contentToSerialize.toString())
            // The file is readable by everyone, while write and execute permission go to the owner
            // only.
            file.setReadable(true, false)
            file.setWritable(true, true)
            file.setExecutable(true, true)
            writeLauncherScript()

        }
    }

    /**
     * Looks up an executable by the name in strings[2] and runs it with the single argument
     * strings[4]; when none is found, strings[3] is passed to Logger.a instead.
     */
    fun writeLauncherScript() {
        val executable = ToolboxPaths.findExecutable(strings[2])
        if (executable != null) {
            ProcessUtils.executeWithTimeout(executable,
                    listOf(strings[4]))
        } else {
            Logger.a(strings[3])
        }
    }

    fun getConfigPath(): String {
        // Resolves the child strings[5] under the log directory and returns its absolute path.
        return FileUtils.resolveChild(File(ToolboxPaths.getLogDirPath()), strings[5]).absolutePath
    }

    private constructor()
}
