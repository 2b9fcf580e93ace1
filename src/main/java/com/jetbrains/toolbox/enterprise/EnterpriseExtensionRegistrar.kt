/*
 * Registers the enterprise channel extension as a polymorphic subclass of ChannelExtension, so
 * kotlinx.serialization can encode and decode it wherever a ChannelExtension value is serialized
 * through this module.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

internal class EnterpriseExtensionRegistrar  : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(
            EnterpriseChannelExtension::class,
            EnterpriseChannelExtension.serializer()
        )
    }
}
