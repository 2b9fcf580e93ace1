package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Registers the [InnoSetupToolExtension] serializer
 * so the extension can be persisted and deserialized.
 */
internal class InnoSetupToolExtensionRegistrar : ExtensionRegistrar {

    /**
     * Without this, tools carrying the "inno-setup" extension could not be written or read back
     * through the polymorphic ToolExtension serializer.
     */
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(
            InnoSetupToolExtension::class,
            InnoSetupToolExtension.serializer()
        )
    }
}
