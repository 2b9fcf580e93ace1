package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Registers the serializer of the ReSharper tool extension, so tools carrying it are written and
 * read back through the polymorphic ToolExtension serializer.
 */
class ReSharperExtensionRegistrar : ExtensionRegistrar {
  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(ReSharperToolExtension::class, ReSharperToolExtension.serializer())
  }
}
