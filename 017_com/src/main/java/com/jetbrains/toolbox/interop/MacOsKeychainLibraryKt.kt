/*
 * Defines Keychain status codes and attribute constants, plus a builder for
 * SecKeychainAttributeInfo that fills parallel native tag and format arrays, one entry per id.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

const val errSecSuccess: Int = 0 /* No error. */
const val errSecUnimplemented: Int = -4
const val errSecItemNotFound: Int = -25300
const val errSecInvalidRecord: Int = -67701
const val errUserNameNotCorrect: Int = -25293
const val errSecUserCanceled: Int = -128

const val kSecFormatUnknown: Int = 0

// Four-character code 'acct'
const val kSecAccountItemAttr: Int = 1633903476

private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
  val secKeychainAttributeInfo = SecKeychainAttributeInfo()
  val size = ids.size

  secKeychainAttributeInfo.count = size

  // Each id takes four bytes: three ids give 12 bytes, so the block is 24 bytes and the formats
  // start at offset 12.
  val initSizeInBytes = size shl 2
  // One block holds the tags followed by the formats
  val tagMemory = Memory((initSizeInBytes shl 1).toLong())
  // Because the format view starts right after the tags, one offset indexes the matching entry in
  // both arrays.
  val formatMemory = tagMemory.share(initSizeInBytes.toLong(), initSizeInBytes.toLong())

  secKeychainAttributeInfo.tag = tagMemory
  secKeychainAttributeInfo.format = formatMemory

  var offset = 0
  for (argument in ids) {
    tagMemory.setInt(offset.toLong(), argument)
    formatMemory.setInt(offset.toLong(), kSecFormatUnknown)
    offset += Int.SIZE_BYTES
  }
  return secKeychainAttributeInfo
}
