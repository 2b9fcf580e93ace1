/*
 * Supplies AppSettingsSerializer as the AppSettings KSerializer; its constructor is private.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

class SerializerProvider private constructor() {
    fun serializer(): KSerializer<AppSettings> {
        return AppSettingsSerializer
    }
}
