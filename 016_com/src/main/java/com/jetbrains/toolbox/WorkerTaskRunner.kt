/*
 * Turns a plain task into a suspending executor that runs the task and logs anything it throws
 * instead of rethrowing it. The log message comes from a string table built once, on first use.
 */
package com.jetbrains.toolbox

import b.a.CZ
import org.tinylog.a.W8

typealias WorkerTaskExecutor = suspend (CZ) -> Unit

fun WorkerTaskExecutor(task: () -> Unit) : WorkerTaskExecutor = {
    try {
        task()
    } catch (exception: Throwable) {
        W8.i.c(exception, strings[2])
    }
}

// strings are kept encrypted as length-prefixed segments and decoded once
private val strings: Array<String> = run {
    val ss = Array<String>(3) { "" }
    decodeBlob("", '/', 109, ss, 0)
    ss
}

/**
 * Each segment is decoded into consecutive array slots. The returned index is one past the last
 * slot written.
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
        cs[0] = (cs[0].code xor 0x41).toChar()
    }
    return cs
}

/**
 * The mask cycles through seven values by position and is XORed with the key.
 */
private fun decode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 26
            1 -> 43
            2 -> 94
            3 -> 88
            4 -> 101
            5 -> 121
            else -> 65
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
