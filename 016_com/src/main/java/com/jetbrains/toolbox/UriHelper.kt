/*
 * Helpers that pick installed apps by name and pull pieces out of URI strings. filterMatching
 * scans the apps in order and keeps those whose manifest items include the given text, ignoring
 * case; it may stop at the first hit. The two extract functions trim and parse the input with
 * java.net.URI and pass any parse failure to fail, with a message built from decoded strings. They
 * then split the host or the path.
 */
package com.jetbrains.toolbox

import java.net.URI

object UriHelper {

    fun filterMatching(vendors: List<InstalledApp>, app: String): List<InstalledApp> {
        // Read once before the loop, so the same choice holds for the whole scan.
        val firstOnly = InstalledApp.firstMatchOnly()
        val matching = ArrayList<InstalledApp>()
        for (vendor in vendors) {
            // any stops at the first item whose text equals app ignoring case. An app with no
            // items never matches.
            if (vendor.getManifest().items().any { app.equals(it.readText(), ignoreCase = true) }) {
                matching.add(vendor)
                // A non-null marker stops the search after the first match.
                if (firstOnly != null) break
            }
        }
        return matching
    }

    fun extractHost(app: String):String{
        // Catches Throwable, not only URISyntaxException, so any error from parsing goes to fail
        // together with its cause.
        return try {
            URI(app.trim())
        } catch (ex: Throwable) {
            fail(strings[0] + strings[3] + ex.message, ex)
        }.host.split("").component1()
    }

    fun extractFirstPathSegment(modulepath:String):String{
        // Index 1 is taken only when the split has at least two parts; otherwise the result is the
        // empty string.
        return (
                    try {
                        URI(modulepath.trim())
                    } catch (ex: Throwable) {
                        fail(strings[7] + strings[8] + ex.message, ex)
                    }.path.split("")
                ).takeIf { it.size > 1 }?.get(1) ?: ""
    }

    /**
     * Declared after the functions but initialized with the object, so it is ready before any of
     * them runs.
     */
    private val strings:Array<String> = decodeStrings()
}

// Builds the string table from its two encoded parts.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(10)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 24
    var offset = -1
    var key = 29
    var secondPart = false
    while (true) {
        offset++
        decoded[count++] = decodeChunk(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
        } else if (!secondPart) {
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 2
            offset = -1
            key = 20
        } else {
            break
        }
    }
    return decoded as Array<String>
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x78).toChar()
    }
    return chars
}

/**
 * Masks repeat every seven chars, so char 9 uses the same mask as char 2 (118), xored with the
 * key.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 21
            1 -> 13
            2 -> 118
            3 -> 46
            4 -> 46
            5 -> 93
            else -> 120
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
