/*
 * Loads feed and patch item lists through the repository's HTTP client, logs their sizes, and
 * stores each list only when it differs from what the repository already holds. The shared
 * BooleanRef is only ever set to true here, so one flag can collect changes across several runs.
 * Log texts come from a string table built once.
 */
package com.jetbrains.toolbox

import b.a.CZ
import kotlin.jvm.internal.Ref
import org.tinylog.a.W8

typealias ConfigListUpdater = suspend (CZ) -> Unit

fun ConfigListUpdater(
    repository: ItemRepository,
    refresh: Boolean,
    changed: Ref.BooleanRef
): ConfigListUpdater = {
    W8.i.a(strings[1])
    val loader = repository.getHttpClient()
    val result = loader.load(refresh)
    val list1 = result.feedItems
    val list2 = result.patchItems
    if (list1.isEmpty() && list2.isEmpty()) {
        W8.i.c(strings[3])
        raiseError(strings[6])
    }
    val builder = StringBuilder()
    val message = builder.append(strings[7]).append(list1.size).append(strings[4]).append(list2.size).append(strings[0]).toString()
    W8.i.c(message)
    if (list1 != repository.readItems()) {
        repository.setItems(list1)
        changed.element = true
    }
    if (list2 != repository.readFeeds()) {
        repository.setFeeds(list2)
        changed.element = true
    }
}

// strings are kept encrypted in two blobs of length-prefixed segments and decoded once
private val strings: Array<String> = run {
    val ss = Array<String>(8) { "" }
    val index = decodeBlob("", '\b', 81, ss, 0)
    decodeBlob("", '\u0017', 95, ss, index)
    ss
}

/**
 * Reads length-prefixed segments: the first length is passed in, and each later length is the char
 * after the previous segment. The return value is the next free slot, so a second blob can
 * continue filling the same array.
 */
private fun decodeBlob(s: String, firstLength: Char, key: Int, ss: Array<String>, start: Int): Int {
    var index = start
    var length = firstLength.code
    var pos = -1
    while (true) {
        pos++
        ss[index++] = decode(key, prepare(s.substring(pos, pos + length)))
        pos += length
        if (pos >= s.length) return index
        length = s[pos].code
    }
}

private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x45).toChar()
    }
    return cs
}

/**
 * Each char is XORed with the key combined with a mask that cycles every seven positions.
 */
private fun decode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 61
            1 -> 36
            2 -> 24
            3 -> 85
            4 -> 64
            5 -> 92
            else -> 69
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
