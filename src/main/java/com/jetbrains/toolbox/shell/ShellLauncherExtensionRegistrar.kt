package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Registers the shell launcher extensions of tools and channels, so installed tools keep their
 * launcher names when their state is read back.
 */
internal class ShellLauncherExtensionRegistrar : ExtensionRegistrar {
  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(ShellLauncherToolExtension::class, ShellLauncherToolExtension.serializer())
  }

  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    builder.subclass(ShellLauncherChannelExtension::class, ShellLauncherChannelExtension.serializer())
  }
}
