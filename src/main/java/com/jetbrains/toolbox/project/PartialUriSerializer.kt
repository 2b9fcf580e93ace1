/*
 * Stores a URI as its plain string and, when reading, retries text that fails to parse as a URI
 * with an ssh scheme put in front.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URI

/**
 * Carefully handles [java.net.URI] values which might not have a scheme set.
 */
object PartialUriSerializer : KSerializer<URI> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("java.net.URI")

    override fun deserialize(decoder: Decoder): URI {
        val uriString = decoder.decodeString()
        return uriString.toUriOrNull() ?: ("ssh://$uriString".toUriOrNull()!!)
    }

    override fun serialize(encoder: Encoder, value: URI) {
        // The string is written back through toString, so a value that was read with the added ssh
        // prefix is stored with that prefix from then on.
        encoder.encodeString(value.toString())
    }
}
