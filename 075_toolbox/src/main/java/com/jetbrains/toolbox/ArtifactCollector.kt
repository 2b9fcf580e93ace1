/*
 * Builds the list of AppItem entries offered for a selected release. resolveEntries keeps those
 * given items whose key and major version line up with a Visual Studio instance from AppScanner.
 * It then has collectMatching add generated entries for files that exist under matching instances,
 * and adds one entry derived from the current source. findSingleFile and replaceInEach are
 * standalone helpers. Every key, path and message comes from the companion's strings table, which
 * is filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import java.io.File
import org.tinylog.a.W7

class ArtifactCollector private constructor() {

    /**
     * Assembles a nested object from the three strings and the file, then creates the item with
     * the file's parent directory. s2 is stored under three separate keys. A second object,
     * holding the file name, is nested under its own key.
     */
    private fun createEntry(file: File, s: String, s1: String, s2: String): AppItem {
        val rVar: fR = emptyObject()
        rVar.a(strings[36], f4.f(s))
        rVar.a(strings[38], f4.f(s1))
        rVar.a(strings[15], f4.f(file.name))
        rVar.a(strings[20], f4.f(s2))
        rVar.a(strings[3], f4.f(s2))
        rVar.a(strings[27], f4.f(s2))
        // Reads the whole file's text into the entry, so an unreadable file fails the whole call
        // rather than being skipped.
        rVar.a(strings[25], f4.f(FileUtils.textOf(file)))
        val rVar1: fR = emptyObject()
        rVar1.a(strings[37], f4.f(strings[31]))
        rVar1.a(strings[33], f4.f(file.name))
        rVar.a(strings[10], rVar1)
        return AppItem.factory.create(rVar, file.parent, strings[4], null)
    }

    /**
     * Demands exactly one child accepted by FileSuffixFilter.instance and throws
     * IllegalStateException otherwise. listFiles yields null when the path is not a directory or
     * cannot be read, and that case gets its own message. With several matches, the message lists
     * all of their names.
     */
    fun findSingleFile(file: File): File {
        val files = file.listFiles(FileSuffixFilter.instance)
        if (files == null) {
            val message = strings[41] + file
            throw IllegalStateException(message.toString())
        } else if (files.isEmpty()) {
            val message = strings[17] + file
            throw IllegalStateException(message.toString())
        } else if (files.size > 1) {
            val message = strings[21] + file + strings[34] + files.joinToString(transform = { it.name })
            throw IllegalStateException(message.toString())
        } else {
            // With exactly one element, last() is that element.
            return files.last()
        }
    }

    /**
     * Returns a new list in which every occurrence of one fixed token in each string is replaced
     * by s. The input list is left unchanged.
     */
    fun replaceInEach(list: List<String>, s: String): List<String> = list.map { it.replace(strings[12], s) }

    /**
     * Scans every instance whose short name equals s1, whose wave equals i and whose hive equals
     * s. Each relative path in list1 is resolved under that instance's directory, and each path
     * that exists becomes an entry appended to list2. Several matching instances therefore add
     * several entries.
     */
    private fun collectMatching(
        list: List<VisualStudioInstance>,
        i: Int,
        s: String,
        s1: String,
        list1: List<String>,
        qh1: ItemId,
        list2: MutableList<AppItem>
    ) {
        for (oj1 in list) {
            val shortName = oj1.shortName
            if (shortName == s1 && oj1.wave == i && oj1.hive == s) {
                for (s2 in list1) {
                    val file = FileUtils.resolveChild(oj1.file, s2)
                    if (file.exists()) {
                        val v = qh1.version
                        list2.add(
                            createEntry(
                                file, v, qh1.title,
                                s1
                            )
                        )
                    }
                }
                // Logged once per matching instance, even when none of the paths existed.
                W7.i.c(strings[29] + s1 + strings[48] + i + strings[11] + s + strings[6] + oj1.file + strings[43] + list1.joinToString() + strings[28])
            }
        }
    }

    /**
     * Returns an empty list when the current source has no serviceInfo, when the release title
     * does not start with an integer, or when findString finds nothing. For example, title
     * "17.8.3" gives i = 17, while "beta" stops here.
     */
    fun resolveEntries(list: List<AppItem>, m: UpdateState): List<AppItem> {
        if (m.current.source.serviceInfo == null) return emptyList()
        val integer = m.selectedRelease.title.split('.').first().toIntOrNull()
        if (integer != null) {
            val i = integer
            val string = findString(m.settings)
            if (string != null) {
                val s = string
                val list1 = AppScanner.getEntries()
                val list2 = ArrayList<AppItem>()
                for (o in list) {
                    // Only accepted items whose key equals the settings string s are considered.
                    if (Exclusions.accepts(o.name) && Exclusions.keyOf(o) == s) {
                        // Takes the item's own major version, so a displayName of "16.2" gives 16.
                        // An item whose displayName does not start with a number is dropped.
                        val integer1 =
                            o.displayName.split('.')
                                .first().toIntOrNull()
                        if (integer1 != null) {
                            val i1 = integer1
                            val string1 = Exclusions.prefixOf(o)
                            var s2 = s
                            // With a prefix, the required hive becomes "_" + prefix + s. For
                            // example, prefix "x" and s "abc" give "_xabc".
                            if (string1 != null) {
                                s2 = "_" + string1 + s
                            }
                            var found = false
                            for (oj1 in list1) {
                                val shortName = oj1.shortName
                                val s3 = oj1.hive
                                // The instance's short name must be a fixed prefix plus the item's
                                // major version, while its wave must equal the release's major
                                // version i.
                                if (shortName == strings[18] + i1 && s3 == s2 && oj1.wave == i) {
                                    found = true
                                    break
                                }
                            }
                            // The item is kept unchanged. Items matching several instances are
                            // still added only once because of the break.
                            if (found) {
                                list2.add(o)
                            }
                        }
                    }
                }
                // The four scans run in this order, so their entries follow the filtered items in
                // that order. Each scan uses a fixed short name and its own candidate paths.
                val qh1 = m.selectedRelease
                collectMatching(
                    list1, i, s,
                    strings[32], listOf(strings[8]), qh1, list2
                )
                collectMatching(
                    list1, i, s,
                    strings[49], listOf(strings[13], strings[5]
                    ), qh1, list2
                )
                collectMatching(
                    list1, i, s,
                    strings[0], listOf(strings[45]), qh1, list2
                )
                collectMatching(
                    list1, i, s,
                    strings[2], listOf(strings[1]), qh1, list2
                )
                // Fields are set on the object derived from the current source before it is turned
                // into an item.
                val r = m.current.source.withHashedKey(true)
                r.a(strings[23], fU.b(true))
                r.a(strings[46], f4.f(strings[26]))
                // The nested object's value is a fixed prefix followed by the settings string s.
                readObject(r.a(strings[14])).a(strings[42], f4.f(strings[35] + s))
                // createIfValid may return null, in which case nothing is added.
                val o = AppItem.factory.createIfValid(ItemId(r))
                if (o != null) list2.add(o)
                // When this setting is true, every collected entry is replaced by its
                // withFlag(true) result.
                val flag = m.settings.a(strings[22]).readBoolean()
                return if (!flag) list2 else list2.map { it.withFlag(true) }
            }
            return emptyList()
        }
        return emptyList()
    }

    /**
     * Follows two fixed keys from r. It returns the string only when the node exists and n.l() is
     * true, and null otherwise.
     */
    fun findString(r: fR): String? {
        val n = navigate(r, strings[40], strings[30])
        if (n != null && n.l()) {
            return n.getString()
        }
        return null
    }

    companion object {
        // Decodes two length-prefixed blocks, each with its own key
        private val strings: Array<String> = run {
            val array = Array(50) { "" }
            var index = 0
            var encrypted = ""
            var endIndex = encrypted.length
            var count = 8
            var chunkStart = -1
            var xorKey = 64
            var secondPart = false
            // chunkStart is advanced before slicing, which skips the length character. The
            // character after each chunk gives the next chunk's length.
            while (true) {
                chunkStart++
                val chunk = encrypted.substring(chunkStart, chunkStart + count)
                array[index++] = decrypt(xorKey, toKeyChars(chunk))
                chunkStart += count
                if (chunkStart < endIndex) {
                    count = encrypted[chunkStart].code
                } else if (!secondPart) {
                    encrypted = ""
                    endIndex = encrypted.length
                    count = 6
                    chunkStart = -1
                    xorKey = 115
                    secondPart = true
                } else {
                    break
                }
            }
            array
        }

        /**
         * Only a one-character chunk has its character XORed with 0x7e. Longer chunks are returned
         * as they are.
         */
        private fun toKeyChars(key: String): CharArray {
            val chars = key.toCharArray()
            var keyChar: Char
            if (chars.size < 2) {
                keyChar = chars[0]
                keyChar = (keyChar.code xor 0x7e).toChar()
                chars[0] = keyChar
            }
            return chars
        }

        /**
         * XORs each character with a mask chosen by index % 7, combined with xorKey. For example,
         * index 8 gives 8 % 7 = 1, mask 88, and 88 xor 64 = 24. The result is interned, so equal
         * entries share one String instance.
         */
        private fun decrypt(xorKey: Int, chars: CharArray): String {
            var index = 0
            val maxIndex = chars.size
            while (maxIndex > index) {
                val mask = when (index % 7) {
                    0 -> 73
                    1 -> 88
                    2 -> 11
                    3 -> 111
                    4 -> 103
                    5 -> 88
                    else -> 126
                }
                val decryptedChar = chars[index].code xor (mask xor xorKey)
                val charValue = decryptedChar.toChar()
                val charIndex = index
                chars[charIndex] = charValue
                index++
            }
            return String(chars).intern()
        }
    }
}
