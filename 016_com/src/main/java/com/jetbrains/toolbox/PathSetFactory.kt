/*
 * Builds ConfigFile objects from a file, a string or a ready list of lines. fromFile reads the
 * whole file with PlatformInfo.defaultCharset and passes the text to fromString, which splits it
 * into lines and drops blank or whitespace-only ones. fromList keeps every line, blank ones
 * included. Each result wraps its own new mutable list. The private constructor leaves instance
 * creation to code inside the class, and a companion unpacks a table of interned strings when the
 * class loads.
 */
package com.jetbrains.toolbox

import java.io.File

class PathSetFactory private constructor() {
    fun fromFile(f: File): ConfigFile {
        // The entire file is read into memory at once, and any I/O error from readText reaches the
        // caller.
        return fromString(f.readText(PlatformInfo.defaultCharset))
    }

    fun fromString(s: String): ConfigFile {
        // lines() splits on \n, \r\n and \r, so "a\n\n  \nb\n" yields a, "", "  ", b, "" and the
        // filter keeps only a and b.
        return ConfigFile(
            s.lines()
                .filter { line -> !line.isBlank() }
                .toMutableList()
        )
    }

    fun fromList(lines: List<String>): ConfigFile {
        // Copies the lines into a new list with no filtering, unlike fromString.
        return ConfigFile(lines.toMutableList())
    }

    companion object {
        // XOR-encoded string table; every chunk after the first is preceded by its length
        private val messages = run {
            val s = ""
            var cursor = 0
            var messageIndex = 0
            // The packed data must hold at most three chunks, one per slot.
            val messages = Array(3) { "" }
            val codeBase = 1
            var nextMetaCharValue = 7
            // Reads a chunk of nextMetaCharValue chars, decodes and stores it, then takes the next
            // char's code as the following chunk's length and skips that char; the loop ends once
            // cursor reaches the end.
            while (true) {
                val xorCrypted = s.substring(cursor, cursor + nextMetaCharValue).toCharArray()
                if (xorCrypted.size < 2) {
                    xorCrypted[0] = (xorCrypted[0].code xor 0x58).toChar()
                }

                decodeChars(codeBase, xorCrypted)
                messages[messageIndex++] = String(xorCrypted).intern()
                cursor += nextMetaCharValue
                if (cursor >= s.length) {
                    break
                }
                nextMetaCharValue = s[cursor].code
                cursor++
            }
            return@run messages
        }

        private fun decodeChars(codeBase: Int, xorCrypted: CharArray) {
            for (i in xorCrypted.indices) {
                val base = when (i % 7) {
                    0 -> 0x5B
                    1 -> 0x45
                    2 -> 0x69
                    3 -> 0x28
                    4 -> 0x0D
                    5 -> 0x18
                    else -> 0x58
                }
                // Here codeBase is 1, so index 0 uses mask 0x5B xor 1 = 0x5A.
                xorCrypted[i] = (xorCrypted[i].code xor (codeBase xor base)).toChar()
            }
        }
    }
}
