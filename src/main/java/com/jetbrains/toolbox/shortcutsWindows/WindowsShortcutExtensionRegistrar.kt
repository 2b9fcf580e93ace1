package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Lets channels that hold a shortcut extension be serialized as a polymorphic ChannelExtension.
 */
class WindowsShortcutExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<ChannelExtension>) =
    builder.subclass(
      WindowsShortcutChannelExtension::class,
      WindowsShortcutChannelExtension.serializer()
    )
}
