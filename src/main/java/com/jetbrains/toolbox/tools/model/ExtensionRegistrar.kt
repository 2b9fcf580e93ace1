package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Contract for plugins to register polymorphic types for serialization/deserialization of state and config at runtime.
 * 
 * ### Serialiser registration
 * If channels or tools need to load state from disk that was stored when they were previously installed, for which
 * they need to be able to serialise/deserialise a [ToolExtension] or [ChannelExtension], the classes and the relevant
 * serialisers must be registered on this interface.
 */
interface ExtensionRegistrar {
  /**
   * Provide serialisers for tool extensions that need to be read from disk during initialisation by the tool or any
   * plugin channels.
   *
   * @param builder the builder for serialisers of ToolExtensions.
   */
  fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {}

  /**
   * Provide serialisers for channel extensions that need to be read from disk during initialisation by the tool or any
   * plugin channels.
   *
   * @param builder the builder for serialisers of ChannelExtensions.
   */
  fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {}
}
