/*
 * Decodes a JSON string into the library list held by ThirdPartyLibraries.
 */
@file:JvmName("ThirdPartyLibrariesKt")

package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json

fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibraries.Library> {
    // Invalid JSON throws here instead of yielding an empty list.
    val result = Json.decodeFromString(ThirdPartyLibraries.serializer(), json)
    return result.libraries
}
