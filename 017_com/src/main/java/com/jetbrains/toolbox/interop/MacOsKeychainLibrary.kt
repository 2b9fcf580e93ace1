/*
 * Defines keychain status codes and attribute constants, and builds an attribute-info record from
 * a list of attribute ids.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory
import com.sun.jna.Pointer

private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
    return SecKeychainAttributeInfo().apply {
        val count = ids.size
        this.count = count
        val length = count shl 2
        // One block holds all tags followed by all formats. For example, 2 ids give length 8, so
        // the block is 16 bytes and the formats start at offset 8.
        val tag = Memory(length.toLong() shl 1)
        val format = tag.share(length.toLong(), length.toLong())
        var pos = 0
        for (id in ids) {
            tag.setInt(pos.toLong(), id)
            format.setInt(pos.toLong(), 0)
            pos += 4
        }
        this.tag = tag
        this.format = format
    }
}

const val errSecSuccess = 0
const val errSecUnimplemented = -4
const val errSecItemNotFound = -25300
const val errSecInvalidRecord = -67701
const val errUserNameNotCorrect = -25293
const val errSecUserCanceled = -128

const val kSecFormatUnknown = 0

const val kSecAccountItemAttr = 0x61636374 // `acct`
