/*
 * Registers WindowsProgIdChannelExtension as a polymorphic subclass of ChannelExtension, so the
 * ProgId can be serialized and read back with channel data.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class WindowsProgIdExtensionRegistrar : ExtensionRegistrar {

    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(WindowsProgIdChannelExtension::class, WindowsProgIdChannelExtension.serializer())
    }
}
