/*
 * Finds local installations by listing the subfolders of a fixed descriptor folder and parsing one
 * descriptor file in each subfolder into a VsInstance. The lookup keys and log prefixes come from
 * the strings array, which unpackStrings fills once when the file is first loaded, using toChars
 * and unmask. getDescriptors is the public entry point and delegates to scanDescriptors. That
 * function reads InstalledTool.isRelease once and uses it both to limit which folders are scanned
 * and to decide how a missing descriptor is handled.
 */
@file:JvmName("LocalAppScanner")

package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ZEe
import com.sun.jna.platform.win32.ZY0
import java.io.File
import org.tinylog.Za.ZVk

// Lookup strings, unpacked once from the packed literals
private val strings: Array<String> = unpackStrings()

/**
 * Splits the packed literals into length-prefixed chunks and unmasks each of them
 */
@Suppress("UNCHECKED_CAST")
private fun unpackStrings(): Array<String> {
    // Sixteen slots; the unchecked cast at the end relies on every slot having been filled.
    val unpacked = arrayOfNulls<String>(16)
    var count = 0
    var packed = ""
    var packedLength = "".length
    var chunkLength = '!'.code
    var offset = -1
    outer@ while (true) {
        // Chunks of the first block are unmasked with key 9; once the loop reaches the second
        // block, the key changes to 91.
        var key = 9
        offset++
        var chunk = packed.substring(offset, offset + chunkLength)
        var secondBlock = false
        while (true) {
            // Chunks are stored in the order they are read, so each strings index refers to a
            // fixed position.
            unpacked[count++] = unmask(key, toChars(chunk))
            offset += chunkLength
            if (secondBlock) {
                if (offset >= packedLength) break@outer
                chunkLength = packed[offset].code
            } else {
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue@outer
                }
                // Resets the packed text, length and offset so that the second block starts from
                // its own beginning.
                packed = ""
                packedLength = "".length
                chunkLength = '\r'.code
                offset = -1
            }
            key = 91
            offset++
            chunk = packed.substring(offset, offset + chunkLength)
            secondBlock = true
        }
    }
    return unpacked as Array<String>
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a one-char chunk gets an extra XOR with 0x4b before it is unmasked.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
    }
    return chars
}

// XORs every char with the key and a mask that cycles every 7 positions
private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask is chosen by index mod 7; for example, index 9 gives 2, which gives 117.
        val mask = when (index % 7) {
            0 -> 40
            1 -> 29
            2 -> 117
            3 -> 85
            4 -> 59
            5 -> 29
            else -> 75
        }
        // Key and mask are combined first; for example, key 9 with mask 40 gives 33, which is then
        // XORed into the char.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Scans the descriptor folder for installation descriptors
 */
private fun scanDescriptors(): List<VsInstance> {
    val rootFolder = File(ZY0.Za(ZEe.ZaH))
    // The descriptor folder sits two levels below the root folder.
    val descriptorFolder = child(rootFolder, strings[13]).let { child(it, strings[14]) }

    val isRelease = InstalledTool.isRelease()

    ZVk.Zd.Zd(strings[6] + descriptorFolder)

    return descriptorFolder.listFiles()
        // with the flag set only the first folder is examined
        ?.let { folders -> if (isRelease) folders.take(1) else folders.asList() }
        ?.mapNotNull { installationFolder ->
            val descriptorFile = child(installationFolder, strings[12])
            if (!descriptorFile.exists()) {
                ZVk.Zd.Zd(strings[2] + descriptorFile)
                // In release mode the read is still attempted; any failure falls through to the
                // catch below and yields null.
                if (!isRelease) return@mapNotNull null
            }
            try {
                val descriptorBytes = descriptorFile.readBytes()
                val config = config(descriptorBytes, descriptorFile.path)

                val vsVersion = config.Zc(strings[9]).Zh()
                val vsVersionMinor = config.Zc(strings[15]).Zh()
                // The last three fields are read from this nested object rather than from the
                // top-level config.
                val communicationChannel = config.Zc(strings[1]).asObject()

                val ideBinPath = communicationChannel.Zc(strings[7]).asStringOrDefault()
                val enterpriseIdentifier = communicationChannel.Zc(strings[4]).asStringOrDefault()
                val securityVersion = communicationChannel.Zc(strings[3]).Zh()

                VsInstance(installationFolder, vsVersion, vsVersionMinor, ideBinPath, enterpriseIdentifier, securityVersion).also {
                    ZVk.Zd.Zd(strings[5] + it)
                }
            } catch (exception: Throwable) {
                ZVk.Zd.Za(exception, strings[0] + installationFolder)
                null
            }
        } ?: run {
            ZVk.Zd.Zd(strings[10] + descriptorFolder)
            emptyList<VsInstance>()
        }
}

/**
 * Returns all the instances available on this machine
 */
fun getDescriptors(): List<VsInstance> {
    return scanDescriptors()
}
