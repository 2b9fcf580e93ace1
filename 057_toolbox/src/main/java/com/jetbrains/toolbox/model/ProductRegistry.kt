/*
 * Hands out ChannelEntrySerializer as the KSerializer for ChannelEntry values.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

/**
 * Private constructor: only code inside this class can create instances.
 */
class ProductRegistry private constructor() {

    /**
     * Serializer for [ChannelEntry].
     */
    public fun products(): KSerializer<ChannelEntry> = ChannelEntrySerializer
}
