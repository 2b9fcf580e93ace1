package com.jetbrains.toolbox

import kotlinx.serialization.json.Json

/**
 * Holds a single instance of the JSON parser.
 */
object JsonHolder {
    val json = Json { ->
        ignoreUnknownKeys = true
        allowTrailingComma = true
        allowComments = true
    }
}
