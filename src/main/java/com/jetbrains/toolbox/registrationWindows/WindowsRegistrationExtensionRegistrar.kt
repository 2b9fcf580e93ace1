/*
 * Registers WindowsRegistrationChannelExtension as a polymorphic subclass of ChannelExtension, so
 * kotlinx.serialization can encode and decode it inside channel extension lists.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar

import kotlinx.serialization.modules.PolymorphicModuleBuilder

class WindowsRegistrationExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<ChannelExtension>) =
        builder.subclass(
            WindowsRegistrationChannelExtension::class,
            WindowsRegistrationChannelExtension.serializer()
        )
}
