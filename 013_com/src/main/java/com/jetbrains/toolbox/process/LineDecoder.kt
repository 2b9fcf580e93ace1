package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ProductInfo2
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val lineCallback: (String) -> Unit
) {
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }
    fun decodeInput(byteBuffer: ByteBuffer) {
        val enVar = ProcessRunner.isVerbose()
        byteBuffer.flip()
        try {
            // endOfInput stays false here because more data may follow.
            decoder.decode(byteBuffer, charBuffer, false)
        } finally {
            // keep any undecoded bytes for the next call
            byteBuffer.compact()
        }

        // then handle the lines
        charBuffer.flip()
        try {
            // emit everything up to and including the first delimiter
            val index = charBuffer.indexOfAny(charArrayOf())
            if (index > 0) {
                // if we got a line break,
                // then feed it to the line reader
                lineCallback(charBuffer.subSequence(0, index + 1).toString())
                charBuffer.position(index + 1)
            }
        } finally {
            charBuffer.compact()
        }

        // flush pending text when the byte buffer is more than a third full
        if (byteBuffer.remaining() < byteBuffer.capacity() * 2 / 3) {
            emitLines()
        }

        // likewise when the char buffer is more than a third full
        if (charBuffer.remaining() < charBuffer.capacity() * 2 / 3) {
            emitLines()
        }

        if (enVar) {
            ProductInfo2.setCacheKey("")
        }
    }
    fun emitLines() {
        charBuffer.flip()
        try {
            val str = charBuffer.toString()
            if (str.isNotEmpty()) lineCallback(str)
        } finally {
            charBuffer.compact()
        }

        charBuffer.clear()
    }
    fun finish(byteBuffer: ByteBuffer) {
        // process end of stream and the entire byteBuffer,
        // emit all lines, even without the line delimiter.
        byteBuffer.flip()
        try {
            decoder.decode(byteBuffer, charBuffer, true)
        } finally {
            byteBuffer.compact()
        }
        decoder.flush(charBuffer)
        emitLines()
    }
    companion object {
        // String table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 10
            var key = 21
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part of the table uses its own key
                secondPart = true
                source = ""
                length = source.length
                chunk = 4
                key = 93
                pos = -1
            }
            result
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = c[0].code.xor(0x23).toChar()
            }
            return c
        }
        private fun decodeString(i: Int, c: CharArray): String {
            for (it in c.indices) {
                val p = when (it % 7) {
                    0 -> 105
                    1 -> 125
                    2 -> 35
                    3 -> 103
                    4 -> 85
                    5 -> 33
                    else -> 35
                }
                c[it] = c[it].code.xor(i xor p).toChar()
            }
            return String(c).intern()
        }
    }
}
