package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

/**
 * Turns files into canonical path strings and hands an item's temporary backup file to a package
 * handler for verification, logging a message instead when the backup is absent. Its messages and
 * replacement text come from a private 8-slot table that toStrings builds at initialization. The
 * table uses the same chunked XOR scheme as LicenseXmlParser, but with its own key cycle and
 * single-character mask.
 */
object PathResolver {
    fun canonicalPath(file: File): String {
        // On Windows the canonical path goes through replace with a table entry; on other
        // platforms it is returned as is.
        return if (PlatformInfo.isWindows())
            file.canonicalPath.replace("", strings[3])
        else
            file.canonicalPath
    }


    /**
     * Looks up the backup for item.current; a missing file is only logged, so verify runs only for
     * an existing backup and receives its absolute path.
     */
    fun handleFile(item: ItemDescriptor, handler: AbstractPackageHandler) {
        val backup = BackupPaths.getTempFile(item.current)
        if (!backup.exists()) {
            W7.i.d("${strings[1]}${backup}")
            return
        }
        handler.verify(backup.getAbsolutePath())
    }

    private val strings = toStrings()


    private fun toStrings(): Array<String> {
        val es = arrayOfNulls<String>(8)
        // The second blob starts at the count returned by the first call.
        val count = decryptAll(es, 0, "", '\u0004'.code, 121)
        decryptAll(es, count, "", '\u0012'.code, 87)
        @Suppress("UNCHECKED_CAST")
        return es as Array<String>
    }


    // Each encrypted blob is a run of chunks; every chunk after the first is preceded by its length as a char
    private fun decryptAll(es: Array<String?>, start: Int, encrypted: String, firstLength: Int, key: Int): Int {
        // Each length character is consumed after it is read, so it never ends up inside a chunk.
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            es[count++] = decryptString(key, toCharBuffer(encrypted.substring(pos, pos + length)))
            pos += length
            if (pos >= encrypted.length) {
                return count
            }
            length = encrypted[pos].code
            pos++
        }
    }


    private fun decryptString(key: Int, encryptedString: CharArray): String {
        val encryptedStringLength = encryptedString.size
        var i = 0
        while (i < encryptedStringLength) {
            // The cycle differs from the one in LicenseXmlParser; for example at i = 3 the char is
            // XORed with key xor 110.
            encryptedString[i] = (encryptedString[i].code xor (key xor when (i % 7) {
                0 -> 77
                1 -> 89
                2 -> 37
                3 -> 110
                4 -> 3
                5 -> 82
                else -> 55
            })).toChar()
            i++
        }
        return String(encryptedString).intern()
    }


    private fun toCharBuffer(encryptedString: String): CharArray {
        var encryptedStringChars = encryptedString.toCharArray()
        // Single characters are masked with 0x37, the same value as the cycle's last entry, 55.
        if (encryptedStringChars.size < 2) {
            encryptedStringChars[0] = (encryptedStringChars[0].code xor 0x37).toChar()
        }
        return encryptedStringChars
    }
}
