package com.jetbrains.toolbox.serialization

import c.b.Gj

/**
 * Companion of [ToggleSettings] that provides its serializer.
 */
object SerializerHolder {
    /**
     * Provides a facility for obtaining a concrete serializer for objects of type [ToggleSettings].
     *
     * @return The instance of this type's [FlaggedValueSerializer].
     */
    fun serializer(): Gj<ToggleSettings> = FlaggedValueSerializer
}
