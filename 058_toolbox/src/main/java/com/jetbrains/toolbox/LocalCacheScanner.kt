/*
 * Lists cached product entries by scanning each subdirectory of a cache folder under a
 * platform-provided base directory and parsing a JSON metadata file inside it. For every child it
 * reads the product code and base version, and from a nested object a plugin identifier, version
 * and build, into a CacheEntry. A read or parse failure for one child is logged and that child is
 * left out. Whether the scan covers every child depends on Guard.getCachedInts(): with a null
 * result it stops after the first child.
 */
@file:JvmName("LocalCacheScanner")

package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz

import java.io.File
import java.util.ArrayList

import org.tinylog.a.W7

fun getCacheEntries(): List<CacheEntry> {
    return loadCacheEntries()
}

private fun loadCacheEntries(): List<CacheEntry> {
    val base = File(rA.a(rz.F))
    val updaterCache = FileCopier.resolveChild(base, strings[0x7])
    val cacheDir = FileCopier.resolveChild(updaterCache, strings[0xC])
    val guard = Guard.getCachedInts()
    W7.i.b("${strings[11]}$cacheDir")

    val entries = ArrayList<CacheEntry>()
    val children = cacheDir.listFiles()
    // listFiles returns null when the path is not a readable directory, so the scan ends early
    // with an empty list.
    if (children == null) {
        W7.i.b("${strings[6]}$cacheDir")
        return emptyList()
    }

    for (child in children) {
        val metaFile = FileCopier.resolveChild(child, strings[13])
        if (!metaFile.exists()) {
            W7.i.b("${strings[4]}$metaFile")
            // A missing metadata file is skipped only when the guard is non-null; otherwise the
            // read below fails and the catch logs it.
            if (guard != null) continue
        }

        try {
            val jsonNode = FileCopier.readTreeFromBytes(metaFile.readBytes(), metaFile.path)
            val productCode = jsonNode.a(strings[5]).u()
            val baseVersion = jsonNode.a(strings[9]).u()
            val pluginsObj = JsonHelper.castObject(jsonNode.a(strings[2]))
            val pluginIdentifier = JsonHelper.getStringOr(pluginsObj.a(strings[10]))
            val pluginVersion = JsonHelper.getStringOr(pluginsObj.a(strings[15]))
            val pluginBuild = pluginsObj.a(strings[1]).u()
            val entry = CacheEntry(child, productCode, baseVersion, pluginIdentifier, pluginVersion, pluginBuild)
            W7.i.b("${strings[8]}$entry")
            entries.add(entry)
        } catch (ex: Throwable) {
            W7.i.c(ex, "${strings[0]}$child")
        }
        if (guard == null) break
    }
    return entries
}

// Encrypted string table, decoded once when the class loads.
private val strings: Array<String> = run {
    val result = arrayOfNulls<String>(16)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var chunkLength = '!'.code
    var offset = -1
    var seed = 55
    var secondPass = false
    while (true) {
        offset++
        val chunk = blob.substring(offset, offset + chunkLength)
        result[count++] = decode(seed, unmask(chunk))
        offset += chunkLength
        if (offset < blobLength) {
            chunkLength = blob[offset].code
            continue
        }
        if (secondPass) {
            break
        }
        blob = ""
        blobLength = blob.length
        chunkLength = '\n'.code
        offset = -1
        seed = 105
        secondPass = true
    }
    @Suppress("UNCHECKED_CAST")
    (result as Array<String>)
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decode(seed: Int, chars: CharArray): String {
    // Each character is XORed with the seed combined with a key picked by index modulo 7, so index
    // 7 reuses the key of index 0.
    for (index in chars.indices) {
        val key = when (index % 7) {
            0 -> 59
            1 -> 12
            2 -> 115
            3 -> 7
            4 -> 116
            5 -> 53
            else -> 85
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
