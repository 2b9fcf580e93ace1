/*
 * Hands out ServerEntrySerializer. Only this module can construct the provider.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class ServerEntrySerializerProvider internal constructor() {
    fun serializer(): KSerializer<ServerEntry> = ServerEntrySerializer
}
