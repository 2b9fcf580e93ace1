/*
 * Converts PayloadHolder to and from a structure with one required element, "feeds", whose
 * FeedList value is handled by FeedListSerializer. Encoding opens the structure, lets
 * PayloadHolder.write emit the fields and then closes it. Decoding reads the element either in one
 * sequential pass or by index, and tracks the elements that arrived in a bit mask. It passes that
 * mask, the decoded list and null to the PayloadHolder constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
@java.lang.SuppressWarnings("ALL")
internal object FeedDataSerializer : GeneratedSerializer<com.jetbrains.toolbox.PayloadHolder> {
    /**
     * Element 0 is named "feeds" and flagged as not optional; deserialize matches that index.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.jetbrains.toolbox.PayloadHolder", this, 1).apply {
        addElement("feeds", false)
    }

    override fun serialize(encoder: Encoder, value: PayloadHolder) {
        val compositeOutput = encoder.beginStructure(descriptor)

        PayloadHolder.write(value, compositeOutput, descriptor)

        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): com.jetbrains.toolbox.PayloadHolder {
        var localpayload1 : com.jetbrains.toolbox.FeedList? = null

        var localseen1 = 0
        val localinput = decoder.beginStructure(descriptor)

        // Bit 0 is set once "feeds" has been read by index.
        var localbitMask0 = 0

        // Sequential input carries the single element without indices
        localseen1 = if (localinput.decodeSequentially()) {

            localpayload1 =  localinput.decodeSerializableElement(descriptor, 0, FeedListSerializer)
            // All low 31 bits are set, so in sequential mode every element counts as present.
            Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = localinput.decodeElementIndex(descriptor)) {
                    -1 -> break@loop

                    0 -> {
                        // The value already read is handed back in, so a repeated "feeds" key is
                        // decoded together with what came before.
                        localpayload1 = localinput.decodeSerializableElement(descriptor, 0, FeedListSerializer, localpayload1)
                        localbitMask0 =  localbitMask0 or 0b1
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
            localbitMask0
        }

        // The structure is closed only after all elements have been read.
        localinput.endStructure(descriptor)

        return PayloadHolder(
            localseen1, localpayload1, null
        )
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(FeedListSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
