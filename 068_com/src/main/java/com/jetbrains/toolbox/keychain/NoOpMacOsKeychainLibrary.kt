/*
 * Implements the macOS keychain interface with stubs that do nothing. Each status-returning
 * keychain call returns Status.ERR_SEC_UNIMPLEMENTED without touching its arguments. The
 * CoreFoundation helpers return null, zero or a zero character, and the free and release calls
 * return at once. A companion object fills a private string table when the class loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttributeInfo
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.jetbrains.toolbox.keychain.MacosKeychainBackend.Status
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

internal class NoOpMacOsKeychainLibrary : MacOsKeychainLibrary {
    /**
     * The itemRef output is never written, so callers must check the status before reading any
     * output parameter.
     */
    override fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: Int, passwordData: ByteArray?, itemRef: Pointer?): Int =  Status.ERR_SEC_UNIMPLEMENTED

    override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int = Status.ERR_SEC_UNIMPLEMENTED

    override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: IntArray?, passwordData: PointerByReference?, itemRef: PointerByReference?): Int = Status.ERR_SEC_UNIMPLEMENTED

    override fun SecKeychainItemCopyAttributesAndData(
        itemRef: Pointer,
        info: SecKeychainAttributeInfo,
        itemClass: IntByReference?,
        attrList: PointerByReference,
        length: IntByReference?,
        outData: PointerByReference?,
    ): Int = Status.ERR_SEC_UNIMPLEMENTED

    override fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int = Status.ERR_SEC_UNIMPLEMENTED

    override fun SecKeychainItemDelete(itemRef: Pointer): Int = Status.ERR_SEC_UNIMPLEMENTED

    /**
     * A null result means there is no message text for any status, so callers must handle null.
     */
    override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

    override fun CFStringGetLength(theString: Pointer): Long = 0

    override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = 0.toChar()

    override fun CFRelease(cf: Pointer) {}

    override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}

    companion object {
        private val decodedStrings: Array<String>

        // Decodes the string table: two encoded blocks, each a sequence of length-prefixed chunks.
        init {
            // Both blocks write into these ten slots through count, so together they must yield at
            // most ten chunks.
            val strings = Array(10) { "" }
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 7
            var position = -1
            var key = 22
            var secondBlock = false
            while (true) {
                // Position starts at -1, so the first increment lands on index 0. Later increments
                // step past the length character read on the previous pass.
                position++
                strings[count++] = decodeXorString(key, toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // This character's code is the length of the next chunk.
                    chunkLength = encoded[position].code
                    continue
                }
                // The first time a block runs out, the state resets with the second block's key
                // and first chunk length. The second time, the loop ends.
                if (secondBlock) break
                secondBlock = true
                encoded = ""
                length = "".length
                chunkLength = 8
                position = -1
                key = 51
            }
            decodedStrings = strings
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x19. Longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decodeXorString(key: Int, chars: CharArray): String {
            var i = 0
            val size = chars.size
            while (true) {
                // Interning makes equal decoded strings share one instance.
                if (size <= i) return String(chars).intern()
                // The mask repeats every seven characters. For example, index 8 gives 8 % 7 = 1,
                // so that character is XORed with the key and 116.
                chars[i] = (chars[i].code xor key xor when (i % 7) {
                    0 ->  55
                    1 ->  116
                    2 ->  28
                    3 ->  103
                    4 ->  17
                    5 ->  28
                    else ->  25
                }).toChar()
                i += 1
            }
        }
    }

}
