package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Interface that defines methods that can be used to register any serializers that plugin's extension uses.
 */
interface ExtensionRegistrar {

    /**
     * Register serializer for a [ChannelExtension].
     */
    fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    }

    /**
     * Register serializer for a [ToolExtension].
     */
    fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    }
}
