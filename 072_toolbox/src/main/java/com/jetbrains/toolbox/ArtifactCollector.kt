/*
 * Builds a list of ChannelInfo2 entries for an update state. filterEntries keeps the given
 * articles whose lookup key matches the string read from the state's file, and whose major
 * version, hive and wave match an entry loaded by PluginScanner2. It then appends entries for
 * files found under matching VisualStudioInstance paths, plus one entry built from the current
 * descriptor. createEntry turns a file into an entry by filling a new object with the release
 * version, label, file name, short name and file digest, then opening it through
 * ChannelInfo2.pathResolver relative to the file's parent directory. When a boolean in the state
 * file is set, every resulting entry is returned with withFlag(true).
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import java.io.File
import org.tinylog.a.W9

class ArtifactCollector private constructor () {
    /**
     * executableName is stored under three separate keys, and a nested object carries the file
     * name. The entry is opened relative to file.parent, which is null for a file with no parent
     * directory.
     */
    private fun createEntry(file: File, version: String, channelName: String, executableName: String): ChannelInfo2 {
        val r = newObject()
            .also { root ->
                root.a(strings[11], f4.e(version))
                root.a(strings[5], f4.e(channelName))
                root.a(strings[9], f4.e(file.name))
                root.a(strings[29], f4.e(executableName))
                root.a(strings[26], f4.e(executableName))
                root.a(strings[45], f4.e(executableName))
                root.a(strings[30], f4.e(fileDigest(file)))
                root.a(strings[17], newObject().also { fl ->
                    fl.a(strings[4], f4.e(strings[18]))
                    fl.a(strings[48], f4.e(file.name))
                })
            }
        return ChannelInfo2.pathResolver.open(r, file.parent, strings[10], null)
    }

    /**
     * Appends one entry for each existing file of every instance whose shortName, wave and hive
     * all equal the targets. Candidate names that do not exist on disk are skipped without error.
     * A message naming the targets, the path and the file names is built for each matching
     * instance after its files are checked.
     */
    private fun collectMatchingFiles(
        entries: List<VisualStudioInstance>,
        targetWave: Int,
        targetHive: String,
        targetShortName: String,
        fileNames: List<String>,
        pred: Artifact,
        result: MutableList<ChannelInfo2>
    ) {
        val sharedValues = ChannelInfo2.getSharedValues()
        for (o in entries) {
            if (o.shortName == targetShortName && o.wave == targetWave && o.hive == targetHive) {
                for (s in fileNames) {
                    val file = resolveFile(o.path, s)
                    if (file.exists()) {
                        result.add(createEntry(file, pred.version, pred.label, targetShortName))
                    }
                    if (sharedValues == null) break
                }
                W9.c(strings[32] + targetShortName + strings[36] + targetWave + strings[34] + targetHive + strings[8] + o.path + strings[28] + fileNames.joinToString() + strings[20])
            }
            if (sharedValues == null) break
        }
    }

    /**
     * Returns an empty list when the descriptor has no source, when the current release label does
     * not start with an integer, or when readStringValue finds nothing.
     */
    fun filterEntries(articles: List<ChannelInfo2>, state: AppUpdateState): List<ChannelInfo2> {
        val sharedValues = ChannelInfo2.getSharedValues()
        if (state.current.descriptor().source() == null) return emptyList()
        // The wave number is the text before the first dot of the release label, so "12.3.1" gives
        // 12, while "beta" fails toIntOrNull and the method returns an empty list.
        val waveNum = state.currentRelease.label.split('.').first().toIntOrNull() ?: return emptyList()
        val iterableAt = readStringValue(state.file) ?: return emptyList()
        val result = PluginScanner2.loadEntries()
        val current = mutableListOf<ChannelInfo2>()
        for (o in articles) {
            if (Lookup.isRecognized(o.name) && Lookup.keyFor(o) == iterableAt) {
                val squadVersion = o.label.split('.').first().toIntOrNull() ?: continue
                val squadHive = Lookup.prefixFor(o)
                // With a prefix "p" and key "k" the queried hive is "_pk"; with no prefix it is
                // just "k".
                val query = squadHive?.let { n -> "_" + n + iterableAt } ?: iterableAt
                // An article is kept only if some loaded entry has a shortName equal to a fixed
                // prefix plus the article's major version, and a hive and wave equal to query and
                // waveNum.
                if (result.any { entry -> entry.shortName == strings[43] + squadVersion && entry.hive == query && entry.wave == waveNum }) {
                    current.add(o)
                }
            }
            if (sharedValues == null) break
        }
        // Four searches, each with its own short name and candidate file names, add file-based
        // entries after the filtered articles, so article entries come first in the result.
        collectMatchingFiles(result, waveNum, iterableAt, strings[25], listOf(strings[31]), state.currentRelease, current)
        collectMatchingFiles(result, waveNum, iterableAt, strings[47], listOf(strings[38], strings[12]), state.currentRelease, current)
        collectMatchingFiles(result, waveNum, iterableAt, strings[35], listOf(strings[13]), state.currentRelease, current)
        collectMatchingFiles(result, waveNum, iterableAt, strings[14], listOf(strings[19]), state.currentRelease, current)
        // The descriptor's JSON tree gets fixed values plus a nested field set to a prefix joined
        // with the key. It is added only when wrapIfValid returns non-null.
        state.current.descriptor().toJson(true).also { root ->
            root.a(strings[42], fU.b(true))
            root.a(strings[22], f4.e(strings[21]))
            requireObject(root.a(strings[3])).a(strings[23], f4.e(strings[2] + iterableAt))
            ChannelInfo2.pathResolver.wrapIfValid(Artifact(root))?.let { current.add(it) }
        }
        // When the flag is set, every entry is mapped through withFlag(true); otherwise the list
        // is returned unchanged.
        return if (state.file.a(strings[16]).getBooleanValue()) {
            current.map { o ->
                o.withFlag(true)
            }
        } else {
            current
        }
    }

    /**
     * Returns null when the path lookup finds nothing or when the found node fails its l() check.
     */
    fun readStringValue(r: fR): String? =
        r.findByPath(strings[0], strings[41])?.let { n -> if (n.l()) getString(n) else null }

    /**
     * Requires exactly one file accepted by SuffixFileFilter2. It throws IllegalStateException
     * when listFiles returns null, when nothing matches, or when more than one file matches, and
     * in the last case the message lists the matching names.
     */
    fun findSingleFile(file: File): File =
        (file.listFiles(SuffixFileFilter2) ?: throw IllegalStateException(strings[24] + file))
            .let { arr ->
                if (arr.isEmpty()) throw IllegalStateException(strings[15] + file)
                if (arr.size > 1) throw IllegalStateException(strings[1] + file + strings[39] + arr.joinToString(transform = FileNameMapper))
                arr.first()
            }

    /**
     * Replaces every occurrence of a fixed token in each name, keeping the input order.
     */
    fun replaceInAll(names: List<String>, replacement: String): List<String> {
        val sharedValues = ChannelInfo2.getSharedValues()
        val collection = ArrayList<String>(names.size)
        for (s in names) {
            collection.add(s.replace(strings[40], replacement))
            if (sharedValues == null) break
        }
        return collection
    }

    private companion object {
        // Decodes the class's string table, which is stored in two encoded segments.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 9
            var offset = -1
            // Reads the first segment chunk by chunk, where the character after each chunk gives
            // the next chunk's length. It then switches to the second segment with a new key and
            // starting length, and stops once that segment is used up.
            outer@ while (true) {
                var key = 103
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var lastSegment = false
                while (true) {
                    result[count++] = decode(key, prepare(chunk))
                    offset += chunkLength
                    if (offset < length) {
                        chunkLength = data[offset].code
                        if (!lastSegment) continue@outer
                    } else {
                        if (lastSegment) break@outer
                        data = ""
                        length = data.length
                        chunkLength = 7
                        offset = -1
                    }
                    key = 61
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    lastSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = result as Array<String>
            decoded
        }

        /**
         * Only a one-character chunk has its character XOR-ed with a fixed value before decoding.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask chosen by index mod 7, so the mask
         * pattern repeats every seven characters. Interning makes equal decoded strings share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 21
                    2 -> 84
                    3 -> 61
                    4 -> 60
                    5 -> 72
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
