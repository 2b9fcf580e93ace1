/*
 * Reads descriptor and product lists from a ConfigDocument and keeps only the entries whose
 * platform field matches the operating system reported by PlatformInfo. Each reader looks up its
 * array by a key taken from STRINGS and requires every element to be a ConfigDocument. It wraps
 * the matching elements and calls ThrowUtils.throwAll when a shape or validity check fails.
 * STRINGS is filled when the file class loads, before any reader can use its keys and messages.
 * InstalledTool flags decide how many elements each loop visits.
 */
@file:JvmName("DescriptorParser")

package com.jetbrains.toolbox

import com.config.tree.model.node.ConfigArray
import com.config.tree.model.node.ConfigDocument
import org.tinylog.Za.ZVk

// String table, unpacked from two blobs when the file class loads.
private val STRINGS: Array<String> = run {
    val table = arrayOfNulls<String>(23)
    var count = 0
    var blob = ""
    var length = blob.length
    // The first segment length is '%'.code (37). After that, each length is read from the
    // character that follows the previous segment.
    var segmentLength = '%'.code
    var index = -1
    var key = 49
    var lastBlob = false
    while (true) {
        index++
        table[count++] = decode(key, toChars(blob.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < length) {
            segmentLength = blob[index].code
        } else if (!lastBlob) {
            lastBlob = true
            blob = ""
            length = blob.length
            segmentLength = '#'.code
            index = -1
            key = 93
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun getStringValues(team: ConfigDocument): List<String> {
    val release = InstalledTool.isRelease
    val values = team[STRINGS[6]] ?: return emptyList()
    // A missing key returns an empty list, but a value that is not an array raises.
    val channels = values as? ConfigArray ?: ThrowUtils.throwAll(STRINGS[21])
    val streams = ArrayList<String>()
    for (channel in channels) {
        val stream = channel as? ConfigDocument
            ?: ThrowUtils.throwAll(STRINGS[15])
        // Elements that lack this field, or whose value gives no string, are skipped without
        // error.
        stream[STRINGS[16]]?.asString()?.let { result ->
            streams.add(result)
        }
        // When isRelease is true, only the first element is read.
        if (release) break
    }
    return streams
}

private fun getEntries(team: ConfigDocument): List<ProductInfo2> {
    val release = InstalledTool.isRelease
    val names = team.has(STRINGS[1])
    if (!names) {
        return emptyList()
    }
    val results = ArrayList<ProductInfo2>()

    for (product in team[STRINGS[19]] as? ConfigArray
        ?: ThrowUtils.throwAll(STRINGS[0])) {
        val productDoc = product as? ConfigDocument
            ?: ThrowUtils.throwAll(STRINGS[3])

        val platformValue = product[STRINGS[20]].get(STRINGS[4])?.asString() ?: ""
        if (isEnabledFor(platformValue)) {
            val configWrapper = ProductInfo2(productDoc)
            // An invalid wrapper is logged with its text, then the whole read fails.
            if (!configWrapper.isValid()) {
                ZVk.Zc("${STRINGS[11]}$configWrapper")
                ThrowUtils.throwAll(STRINGS[12])
            }
            results.add(configWrapper)
        }
        if (release) break
    }
    return results
}

fun readDescriptors(onChange: ConfigDocument): List<ConfigWrapper> {
    val debug = InstalledTool.isDebug
    val descriptors = ArrayList<ConfigWrapper>()

    if (!onChange.has(STRINGS[14])) return emptyList()
    for (descriptorElement in (onChange[STRINGS[2]] as? ConfigArray
        ?: ThrowUtils.throwAll(STRINGS[5]))) {
        val descriptorDoc = descriptorElement as? ConfigDocument
            ?: ThrowUtils.throwAll(STRINGS[18])

        val platformValue = descriptorDoc[STRINGS[9]]?.asString() ?: ""
        if (isEnabledFor(platformValue)) {
            val configWrapper = ConfigWrapper(descriptorDoc)
            if (!configWrapper.isConfigured()) {
                ZVk.Zc("${STRINGS[13]}$configWrapper")
                ThrowUtils.throwAll(STRINGS[7])
            }
            descriptors.add(configWrapper)
        }
        // Unless isDebug is true, the loop stops after the first element.
        if (!debug) break
    }
    return descriptors
}

/**
 * A value passes only if it equals the entry for the detected OS. On an OS none of the three
 * checks recognise, every value passes.
 */
private fun isEnabledFor(value: String): Boolean {
    if (PlatformInfo.isWindows() && value != STRINGS[22]) {
        return false
    }
    if (PlatformInfo.isLinux() && value != STRINGS[10]) {
        return false
    }
    if (PlatformInfo.isMac() && value != STRINGS[8]) {
        return false
    }
    return true
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    // A segment of one character gets an extra xor with 0x30 before decode.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x30).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 positions and is combined with the key. For example, with key
        // 49 at position 8, i % 7 is 1, so the mask is 25 and the character is xored with 49 xor
        // 25 = 40.
        val mask = when (i % 7) {
            0 -> 14
            1 -> 25
            2 -> 69
            3 -> 117
            4 -> 6
            5 -> 59
            else -> 48
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
