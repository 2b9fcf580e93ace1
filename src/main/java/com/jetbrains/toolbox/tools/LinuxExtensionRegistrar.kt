/*
 * Registers LinuxToolExtension with its generated serializer as a polymorphic subclass of
 * ToolExtension, so serialized tool extensions can be encoded and decoded as that type.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.LinuxToolExtension
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class LinuxExtensionRegistrar : ExtensionRegistrar {
  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(LinuxToolExtension::class, LinuxToolExtension.serializer())
  }
}
