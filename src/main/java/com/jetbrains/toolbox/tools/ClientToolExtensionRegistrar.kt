/*
 * Adds ClientToolExtension as a polymorphic subclass of ToolExtension, so that a ToolExtension
 * value of this concrete type can be encoded and decoded.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension

import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Registers extensions of the Client tool.
 */
internal class ClientToolExtensionRegistrar : ExtensionRegistrar {

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(ClientToolExtension::class, ClientToolExtension.serializer())
    }
}
