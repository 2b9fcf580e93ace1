/*
 * Exposes the Json instance and DataSerializer used to read and write ToolboxSettings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class ConfigFormat private constructor() {
    val json: Json
        get() = ToolboxSettings.json

    val serializer: KSerializer<ToolboxSettings>
        get() = DataSerializer
}
