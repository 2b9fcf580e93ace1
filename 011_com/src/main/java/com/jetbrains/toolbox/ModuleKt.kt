/*
 * Registers the application's singletons and its serialization setup in a dependency module. Each
 * instance is declared with single, and its dependencies are pulled from the same container with
 * get or getAll. createServices wires managers, the applications refresher with an ordered step
 * list, file utilities that clear a temp folder, and service generators. createSerializersModule
 * builds one SerializersModule whose polymorphic hierarchies take subclasses from every registered
 * ExtensionRegistrar and fall back to a named default deserializer for unknown types.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import com.jetbrains.toolbox.Module
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

internal fun Module.createServices() {
    single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get(), JavaPreferences) }
    single<ServiceManager> { ServiceManagerImpl(getAll(), get(), get(), get(), get()) }
    single<ExeIconProvider> { ExeIconProviderImpl() }
    single<ApplicationsRefresher> {
        ApplicationsRefresherImpl(get(), get(), {
            // the feed step always runs first, followed by all the other steps
            with(getAll<ApplicationsRefreshStep>()) {
                // first throws if no step has the FEED id, and filterNot drops every step sharing
                // that id, so a duplicate FEED step is discarded; for example, steps [A, FEED, B]
                // become [FEED, A, B].
                val feed = first { it.id == ApplicationsRefreshStepId.FEED }
                listOf(feed) + filterNot { it.id == feed.id }
            }
        }, get())
    }

    single<CacheManagerFactory> {
        CacheManagerFactoryImpl(
            get<FileSystem>(),
            get<ImageManager>(),
            get<WellKnownPaths>(),
            get<CoroutineScope>()
        )
    }

    single<FileUtils> {
        // Cleanup the temp directory
        val wellKnownPaths = get<WellKnownPaths>()
        // The temp folder is a fixed subdirectory of the cache location and is the same path
        // handed to FileUtilsImpl below.
        val tempDirectory = wellKnownPaths.toolboxCacheLocation / "temp"

        // Deletion is skipped in install mode, and a failure is only logged, so FileUtilsImpl is
        // still built on the same path even when stale files remain.
        if (!get<CommandLine>().isInstallMode) {
            runCatching {
                Logger.debug("Removing temp directory '$tempDirectory'")
                forceDeleteRecursively(get(), tempDirectory)
            }.onFailure {
                Logger.error(it, "Failed to remove '$tempDirectory'")
            }
        }
        FileUtilsImpl(tempDirectory)
    }

    single { UIGlobalStateManager() }

    single { HostResolver() }

    single { SpaceInstanceVerifier(get<DownloadManager>(), get()) }
    single<SpaceServiceGenerator> {
        SpaceServiceGeneratorImpl(get(), get(), get(), get())
    }

    single { DataloreServiceGeneratorImpl(get(), get()) }
}

internal fun Module.createSerializersModule() {
    single<SerializersModule> {
        // register extensions serializers
        SerializersModule {
            // The registrar list is read once and shared by both extension hierarchies, so each
            // registrar adds its channel and tool serializers from the same list.
            val registrars = getAll<ExtensionRegistrar>()

            polymorphic(ChannelExtension::class) {
                registrars.forEach { it.registerChannelSerializer(this) }
                // A class discriminator that no registrar claimed falls back to the strategy bound
                // under the DefaultDeserializer.Extension name, so unknown extensions decode
                // instead of failing.
                defaultDeserializer {
                    get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension))
                }
            }

            polymorphic(ToolExtension::class) {
                registrars.forEach { it.registerToolSerializer(this) }
                defaultDeserializer {
                    get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension))
                }
            }

            // ToolUpdate has exactly two fixed subclasses and no default deserializer, so any
            // other discriminator value fails to decode.
            polymorphic(ToolUpdate::class) {
                subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
                subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
            }
        }
    }
}
