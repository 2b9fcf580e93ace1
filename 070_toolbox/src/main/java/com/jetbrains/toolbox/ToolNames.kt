package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ol
import com.sun.jna.platform.win32.om
import java.io.File
import org.tinylog.kotlin.Logger

private val strings: Array<String> = buildStrings()

fun listInstalls(): List<ToolCandidate> = scanInstalls()

private fun scanInstalls(): List<ToolCandidate> {
    val local = resolveFile(File(om.a(ol.F)), strings[10])
    val builds = resolveFile(local, strings[0])

    Logger.info(strings[5] + builds)
    val result = mutableListOf<ToolCandidate>()
    val files = builds.listFiles() ?: run {
        Logger.info(strings[7] + builds)
        return emptyList()
    }
    files.forEach { item ->
        val meta = resolveFile(item, strings[2])
        if (!meta.exists()) {
            Logger.info(strings[12] + meta)
            return@forEach
        }
        try {
            val json = parseJson(meta.readBytes(), meta.path)
            val buildNumber = json.get(strings[8]).getIntOr()
            val caretOffset = json.get(strings[9]).getIntOr()
            val localStorage = json.get(strings[3]).getObjectOrEmpty()
            val path = localStorage.get(strings[15]).getStringOr()
            val offset = localStorage.get(strings[4]).getStringOr()
            val updatableValue = localStorage.get(strings[14]).getIntOr()
            val candidate =
                ToolCandidate(item, buildNumber, caretOffset, path, offset, updatableValue)
            Logger.info(strings[1] + candidate)
            result.add(candidate)
        } catch (e: Throwable) {
            Logger.c(e, strings[11] + item)
        }
    }
    return result
}

private fun buildStrings(): Array<String> {
    val table = Array(16) { "" }
    var index = 0
    var data = ""
    var length = "".length
    var chunkLength = 13
    var position = -1
    outer@ while (true) {
        var key = 2
        position++
        var chunk = data.substring(position, position + chunkLength)
        var state = -1
        while (true) {
            val decoded = decodeString(key, prepareChars(chunk))
            if (state == 0) {
                table[index++] = decoded
                position += chunkLength
                if (position >= length) {
                    break@outer
                }
                chunkLength = data[position].code
            } else {
                table[index++] = decoded
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue@outer
                }
                data = ""
                length = "".length
                chunkLength = 4
                position = -1
            }
            key = 41
            position++
            chunk = data.substring(position, position + chunkLength)
            state = 0
        }
    }
    return table
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code.xor(0x68)).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    val length = chars.size
    var pos = 0
    while (length > pos) {
        val ch = chars[pos]
        val mask = when (pos % 7) {
            0 -> 95
            1 -> 56
            2 -> 56
            3 -> 17
            4 -> 26
            5 -> 119
            else -> 104
        }
        chars[pos] = (ch.code.xor(key xor mask)).toChar()
        pos++
    }
    return java.lang.String(chars).intern()
}
