/*
 * Lets a type be serialized through a surrogate data form. Encoding converts the value with toData
 * and writes it with the wrapped serializer, and decoding reads it and converts back with
 * fromData. The descriptor is the wrapped serializer's own.
 */
package com.jetbrains.toolbox.air.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal abstract class DataSerializer<T, D : Any>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {

    override val descriptor: SerialDescriptor
        get() = dataSerializer.descriptor

    abstract fun fromData(data: D): T

    abstract fun toData(value: T): D

    override fun deserialize(decoder: Decoder): T = fromData(dataSerializer.deserialize(decoder))

    override fun serialize(encoder: Encoder, value: T) {
        dataSerializer.serialize(encoder, toData(value))
    }
}
