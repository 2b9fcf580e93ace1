/*
 * Sealed settings base whose subclasses each expose a mutable JsonObject and a type string,
 * serialized by PayloadSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.e.JsonObject

@Serializable(PayloadSerializer::class)
sealed class JsonSettings {
    companion object SettingsDefaults

    abstract var json: JsonObject
    abstract val type: String
}
