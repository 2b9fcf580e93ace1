/*
 * Serializes AuthToken as a two-element string structure and rebuilds it from a decoder, tracking
 * the elements it has read in a two-bit mask. Decoding depends on AuthToken.currentToken, which is
 * read once at the start. When that value is set, reading stops once both elements are in, and a
 * sequential decoder also stores a fresh two-slot seed in RequestBase.
 */
package com.jetbrains.toolbox.auth

import c.b.KSerializer
import c.b.MissingFieldException
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.CompositeEncoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.RequestBase

object AuthTokenSerializer : GeneratedSerializer<AuthToken> {
    override
    /**
     * The element order here fixes indices 0 and 1, which AuthToken.write and deserialize both
     * use.
     */
    val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(serializerStrings[0], this, 2).apply {
        addElement(serializerStrings[2], false)
        addElement(serializerStrings[1], false)
    }

    override
    fun serialize(encoder: Encoder, value: AuthToken) {
        val compositeOutput: CompositeEncoder = encoder.beginStructure(this.descriptor)
        AuthToken.write(value, compositeOutput, this.descriptor)
        compositeOutput.endStructure(this.descriptor)
    }

    override
    fun deserialize(decoder: Decoder): AuthToken {
        // Copied once, so a single decode acts on one value throughout.
        val localTokenField: String? = AuthToken.currentToken

        var seen1: Int = 0
        var type: String? = null
        var tokenType: String? = null
        val input: CompositeDecoder = decoder.beginStructure(this.descriptor)
        // Set to false only after a sequential read with no current token, which skips the index
        // loop. Otherwise the loop below runs.
        var readByIndex = true
        if (input.decodeSequentially()) {
            type = input.decodeStringElement(this.descriptor, 0)
            tokenType = input.decodeStringElement(this.descriptor, 1)
            // Bit 0 marks type and bit 1 marks tokenType, so 0b11 means both were read.
            seen1 = 0b11
            if (localTokenField != null) {
                RequestBase.setSeed(IntArray(1 + 1))
            } else {
                readByIndex = false
            }
        }
        loop@ while (readByIndex) {
            when (val index = input.decodeElementIndex(this.descriptor)) {
                CompositeDecoder.DECODE_DONE -> break@loop
                0 -> {
                    type = input.decodeStringElement(this.descriptor, 0)
                    seen1 = seen1 or 0b1
                    if (localTokenField != null) {
                        // reads the second element right away and stops
                        tokenType = input.decodeStringElement(this.descriptor, 1)
                        seen1 = seen1 or 0b10
                        break@loop
                    }
                }
                1 -> {
                    tokenType = input.decodeStringElement(this.descriptor, 1)
                    seen1 = seen1 or 0b10
                    if (localTokenField != null) {
                        break@loop
                    }
                }
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(this.descriptor)

        // A cleared bit means that element never arrived. For example, a seen1 of 0b10 reports the
        // type field as missing.
        if ((seen1 and 0b1) == 0) throw MissingFieldException(authTokenStrings[3])
        if ((seen1 and 0b10) == 0) throw MissingFieldException(authTokenStrings[7])
        return AuthToken(type!!, tokenType!!,
        )
    }

    override
    fun childSerializers(): Array<KSerializer<*>> {
        // Both elements use the string serializer, matching the descriptor's two string elements.
        return arrayOf(StringSerializer, StringSerializer)
    }

}

private val serializerStrings: Array<String> by lazy {
    decodeStringPool(
        6,
        "", 26, 14,
        "", 7, 36,
        0x29, intArrayOf(4, 22, 12, 127, 19, 57, 41)
    )
}
