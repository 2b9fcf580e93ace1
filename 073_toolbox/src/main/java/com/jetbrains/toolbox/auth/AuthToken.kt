/*
 * Defines a two-string token with field-wise equality and hashing, one shared default instance and
 * a mutable companion string, and writes it through a composite encoder with type first and token
 * type second. Its display text and default values come from a lazily built string pool.
 * decodeStringPool fills that pool by splitting two packed blobs into length-prefixed chunks, and
 * decodeChunk XOR-decodes each chunk.
 */
package com.jetbrains.toolbox.auth

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder

@Serializable(with = AuthTokenSerializer::class)
class AuthToken(@SerialName("type") val type: String,
                @SerialName("token_type") val tokenType: String) {
    override fun toString(): String {
        return "${authTokenStrings[9]}$type${authTokenStrings[5]}$tokenType"
    }

    /**
     * Combines the two field hashes as 31 * h(type) + h(tokenType), which stays consistent with
     * equals because equals compares exactly these two fields.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + tokenType.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthToken) return false
        if (type != other.type) return false
        if (tokenType != other.tokenType) return false
        return true
    }

    companion object {
        /**
         * Returns the single DEFAULT instance, so every caller gets the same object.
         */
        fun getDefault() = DEFAULT
        private val DEFAULT = AuthToken(
            authTokenStrings[1],
            authTokenStrings[4]
        )
        /**
         * Shared by all tokens: the serializer reads it to choose how it decodes, and
         * getAuthHeaderIfRequired sets it.
         */
        @JvmStatic
        var currentToken: String? = null

        /** Writes both properties as string elements of [serialDesc]. */
        @JvmStatic
        fun write(self: AuthToken, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 and 1 must match the order in which the serializer's descriptor adds its
            // elements.
            output.encodeStringElement(serialDesc, 0, self.type)
            output.encodeStringElement(serialDesc, 1, self.tokenType)
        }
    }
}

/**
 * Built on first access and then read by index from toString, the default token and the
 * serializer's missing-field errors.
 */
internal val authTokenStrings: Array<String> by lazy {
    decodeStringPool(
        11,
        "", 10, 109,
        "", 21, 57,
        0x5f, intArrayOf(93, 127, 71, 10, 105, 97, 95)
    )
}

/**
 * Decodes a pool of strings packed into two blobs. Each blob holds chunks whose length is
 * stored in the char before them (the first chunk's length is passed in); every char is
 * XOR-ed with the blob's key and an entry of the 7-entry table.
 */
internal fun decodeStringPool(
    size: Int,
    firstBlob: String, firstLength: Int, firstKey: Int,
    secondBlob: String, secondLength: Int, secondKey: Int,
    singleCharMask: Int, table: IntArray,
): Array<String> {
    // The caller sets the size, and the chunks of both blobs must fill every slot, because the
    // nulls are cast away at the end.
    val pool = arrayOfNulls<String>(size)
    var count = 0
    val blobs = listOf(
        Triple(firstBlob, firstLength, firstKey),
        Triple(secondBlob, secondLength, secondKey)
    )
    for ((blob, initialLength, key) in blobs) {
        var chunkLength = initialLength
        var offset = -1
        while (true) {
            // Offset starts at -1, so the first chunk begins at 0; each later increment skips the
            // length char. For example, with a first length of 3, the chunk is chars 0 to 2, char
            // 3 holds the next length, and the next chunk starts at 4.
            offset++
            pool[count++] = decodeChunk(blob.substring(offset, offset + chunkLength), key, singleCharMask, table)
            offset += chunkLength
            if (offset >= blob.length) break
            chunkLength = blob[offset].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return pool as Array<String>
}

private fun decodeChunk(chunk: String, key: Int, singleCharMask: Int, table: IntArray): String {
    val chars = chunk.toCharArray()
    // A one-char chunk is first XOR-ed with singleCharMask and then still gets the table XOR
    // below.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        // Each char is XOR-ed with key xor table[index % 7], so the table pattern repeats every
        // seven chars.
        chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
