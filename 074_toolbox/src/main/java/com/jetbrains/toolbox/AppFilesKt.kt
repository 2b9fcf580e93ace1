/*
 * Supplies file helpers built on a string table whose entries give path pieces and file-name
 * suffixes. runBlock reads a VM options file, lets the caller edit it, and writes it back.
 * calcCommonPrefix accepts a config and system path pair only when both are one shared prefix plus
 * a fixed tail. Lock and backup files are siblings of an item's file, named by adding a table
 * suffix.
 */
package com.jetbrains.toolbox

import java.io.File

// Encoded string table, decoded once when the file is loaded.
private val strings: Array<String?> = run {
    // The table has 13 slots, and each loop pass fills the next one, so both parts together must
    // yield at most 13 entries.
    val result = arrayOfNulls<String>(13)
    var index = 0
    var packed = ""
    var length = packed.length
    var chunk = 6
    var key = 118
    var pos = -1
    var lastPart = false
    while (true) {
        pos++
        result[index++] = decode(key, toChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            // The character right after a chunk holds the next chunk's length; the pos++ at the
            // loop top skips it. For example, with chunk 6 from pos -1 the pass reads 0..6, and
            // the char at 6 gives length n for the range 7..7+n.
            chunk = packed[pos].code
            continue
        }
        if (lastPart) break
        // The table is stored in two parts with different keys.
        packed = ""
        length = packed.length
        chunk = 10
        key = 92
        pos = -1
        lastPart = true
    }
    result
}

/**
 * Entry 2 goes between entries 3 and 4 only on Windows.
 */
val pathString: String = StringBuilder()
    .append(strings[3])
    .append(if (Platform.current.isWindows()) strings[2] else "")
    .append(strings[4])
    .toString()

/**
 * The save runs only if block returns normally, so a throwing block leaves the file unwritten.
 */
fun runBlock(file: File, block: VmOptionsFile.() -> Unit) {
    val options = VmOptionsFile.READER.read(file)
    options.block()
    options.save(file)
}

/**
 * Returns "" when either path is blank or the normalized paths are not the shared prefix plus
 * entry 0 and entry 6 respectively.
 */
fun calcCommonPrefix(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""
    val normalize = AbsolutePath.instance
    val p1 = normalize.invoke(configPath)
    val p2 = normalize.invoke(systemPath)
    val common = p1.commonPrefixWith(p2)
    val prefixEnd = p1 == common + strings[0]
                && p2 == common + strings[6]
    if (!prefixEnd) return ""
    return File(common.trimEnd(*charArrayOf())).canonicalPath
}

/**
 * The lock file sits in the same directory, named as the original plus entry 11.
 */
fun lockFileCreator(item: ItemFile): File {
    val orig = item.file()
    val dir = orig.parentFile
    return FileUtils.child(dir, "${orig.name}${strings[11]}")
}

private fun ItemFile.backupFile(): File {
    val pathToJson = file()
    val parent = pathToJson.parentFile
    return FileUtils.child(parent, "${pathToJson.name}${strings[10]}")
}

/**
 * Only a one-character chunk gets an extra XOR with 0x46.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key XOR a mask cycling by index mod 7, in place; interning makes equal
 * results share one instance.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 78
            1 -> 55
            2 -> 28
            3 -> 125
            4 -> 66
            5 -> 69
            else -> 70
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
