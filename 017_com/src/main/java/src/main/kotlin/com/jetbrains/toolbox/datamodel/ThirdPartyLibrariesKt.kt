@file:JvmName("ThirdPartyLibrariesKt")

package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json

/**
 * Parses JSON content into the list of [ThirdPartyLibraries.Library] entries.
 */
fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibraries.Library> {
    return Json.decodeFromString<ThirdPartyLibraries>(json).libraries
}
