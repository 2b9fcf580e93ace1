package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Lets channels that hold a desktop entry's file name be stored as a polymorphic ChannelExtension.
 */
class DotDesktopFileExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<ChannelExtension>) =
    builder.subclass(DotDesktopFileChannelExtension::class, DotDesktopFileChannelExtension.serializer())
}
