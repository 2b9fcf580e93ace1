/*
 * Picks the charset for console text. On Windows it reads the active ANSI code page and tries to
 * resolve a matching charset; on other systems it uses the JVM default. The name prefixes and log
 * text come from a string table built once when the object initializes. That table is made by
 * splitting encoded blobs into chunks and unmasking each chunk with toCharsFlipped and then
 * decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

/**
 * Windows code page charset detection helper
 */
private object ConsoleCharsetProvider : () -> Charset {
    // strings are stored as length-prefixed chunks of two encoded blobs
    private val strings: Array<String> = Array(9) { "" }.also { table ->
        var nextString = 0
        // The length of each blob's first chunk is given here. After each chunk, the code of the
        // next char is the length of the chunk that follows, and the loop stops once the index
        // reaches the end of the blob.
        for ((blob, firstLength, key) in listOf(Triple("", 10, 28), Triple("", 9, 65))) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                table[nextString++] = decode(key, toCharsFlipped(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }
    }

    override fun invoke(): Charset {
        if (AppEnvironment.instance.isWindows()) {
            val cp = Win32Nls.INSTANCE.GetACP()
            
            //trying to find correct Code Page to decode
            if (cp == 65001) { //UTF 8
                return Charsets.UTF_8
            }
            // Prefixes are tried in this order, each joined with the code page number, for example
            // 1252. The first name that Charset.forName accepts is logged and returned, and any
            // failure moves on to the next prefix.
            val names = arrayOf(strings[2], strings[0], strings[1], strings[6], strings[3])
            for (name in names) {
                try {
                    val charset =
                            //try to load charset
                            Charset.forName("$name$cp")
                    Logger.info("${strings[5]}$charset${strings[7]}$cp")
                    return charset
                    
                } catch (e: Throwable) {
                
                }
            }
        }
        // Reached on non-Windows systems or when no prefix resolves.
        return Charset.defaultCharset()
    }

    private fun toCharsFlipped(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions. With key 28 at position 9 (9 % 7 = 2), the char
            // is xored with 28 xor 71 = 91.
            val mask = when (i % 7) {
                0 -> 42
                1 -> 76
                2 -> 71
                3 -> 64
                4 -> 12
                5 -> 93
                else -> 95
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    
}
