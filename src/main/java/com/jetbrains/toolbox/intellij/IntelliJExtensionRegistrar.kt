/*
 * Registers the IntelliJ channel and tool extension classes, with their generated serializers, as
 * polymorphic subclasses. This lets ChannelExtension and ToolExtension values of these types be
 * encoded and decoded.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class IntelliJExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(IntelliJChannelExtension::class, IntelliJChannelExtension.serializer())
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(IntelliJToolExtension::class, IntelliJToolExtension.serializer())
    }
}
