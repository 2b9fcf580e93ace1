package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.core.scope.get

private fun Scope.createStorageUtils(): StorageUtils {
    return StorageUtilsImpl()
}

private fun Scope.createWindowManager(): WindowManagerImpl {
    return WindowManagerImpl(get(), get())
}

private fun Scope.createDataloreServiceGenerator(): DataloreServiceGeneratorImpl {
    return DataloreServiceGeneratorImpl(
        storageManager = get(),
        urlHandler = get()
    )
}

        polymorphic(ToolExtension::class) {
            extensionRegistrars.forEach { registrar ->
                with(registrar) {
                    registerToolSerializer()
                }
            }
            defaultDeserializer {
                resolveToolDeserializer(it)
            }
        }

        // ToolUpdate is a closed set with no default deserializer, so any other discriminator
        // fails when decoding.
        polymorphic(ToolUpdate::class) {
            subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
            subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
        }
    }
}
