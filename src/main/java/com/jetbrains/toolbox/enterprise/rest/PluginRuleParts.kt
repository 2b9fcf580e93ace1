package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * What a plugin rule does; a value this build does not know reads as [UNKNOWN] (the settings
 * decoder coerces unknown values to the property's default).
 */
@Serializable
enum class PluginRuleAction {
  UNKNOWN,
}

/**
 * The parts of a plugin rule that nothing in this build reads: each keeps the server's value as
 * it came.
 */
@Serializable
@JvmInline
value class Vendor(val value: JsonElement)

@Serializable
@JvmInline
value class MarketplaceVersion(val value: JsonElement)

@Serializable
@JvmInline
value class Channel(val value: JsonElement)

@Serializable
@JvmInline
value class InternalRepositoryVersion(val value: JsonElement)
