/*
 * Builds the application's services as Koin scope factory functions, each resolving its
 * dependencies from the same scope. Services that take plugin-style contributions gather every
 * registration with getAll: service generators, refresh steps and extension registrars. The
 * refresher receives its step list as a lambda, so the steps are collected and ordered when it
 * invokes that lambda. Building FileUtils also clears the temp directory outside install mode. The
 * serializers module combines registrar-supplied polymorphic subclasses with a scope-bound
 * fallback deserializer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.tinylog.kotlin.Logger

/**
 * The manager receives every ServiceGenerator bound in the scope, including the Space and Datalore
 * generators built below if they are bound as ServiceGenerator.
 */
private fun Scope.createServiceManager(): ServiceManager = ServiceManagerImpl(
    getAll<ServiceGenerator>(),
    get<RemoteApplicationsAccess>(),
    get<StatisticsManager>(),
    get<BackgroundTaskScheduler>(),
    get<CoroutineScope>()
)

private fun Scope.createExeIconProvider(): ExeIconProvider = ExeIconProviderImpl()

private fun Scope.createApplicationsRefresher(): ApplicationsRefresher = ApplicationsRefresherImpl(
    get(), get(), {
        // The feed step always runs first, followed by the remaining steps in registration order
        val refreshSteps = getAll<ApplicationsRefreshStep>()
        // first throws NoSuchElementException if no step has the FEED id, so a FEED step must be
        // registered.
        val feedRefreshStep = refreshSteps.first { it.id == ApplicationsRefreshStepId.FEED }
        // Every step whose id is FEED is filtered out here, so only the first is kept. For
        // example, [A, FEED, B] becomes [FEED, A, B].
        listOf(feedRefreshStep) + refreshSteps.filterNot { it.id == feedRefreshStep.id }
    },
    get()
)

private fun Scope.createCacheManagerFactory(): CacheManagerFactory = CacheManagerFactoryImpl(get(), get(), get(), get())

private fun Scope.createFileUtils(): FileUtils {
    // The temp directory lives under the Toolbox cache location and is passed to FileUtilsImpl
    // whether or not deletion ran.
    val tempDirectory = get<WellKnownPaths>().toolboxCacheLocation.resolve("temp")
    // In install mode the existing temp directory is left in place.
    if (!get<CommandLine>().isInstallMode) {
        try {
            Logger.debug("Removing temp directory '$tempDirectory'")
            // A failed deletion is only logged, so FileUtils is still created. An IOException logs
            // a warning with its message, and any other Throwable logs an error with the full
            // exception.
            get<FileSystem>().forceDeleteRecursively(tempDirectory)
        } catch (e: IOException) {
            Logger.warn("Failed to remove '$tempDirectory': ${e.message}")
        } catch (t: Throwable) {
            Logger.error(t, "Failed to remove '$tempDirectory'")
        }
    }
    return FileUtilsImpl(tempDirectory)
}

private fun Scope.createUIGlobalStateManager() = UIGlobalStateManager()

private fun Scope.createHostResolver() = HostResolver()

private fun Scope.createSpaceInstanceVerifier() = SpaceInstanceVerifier( get(), get())

private fun Scope.createSpaceServiceGenerator(): SpaceServiceGenerator = SpaceServiceGeneratorImpl(
    get(),
    get(),
    get<OSIntegrationManager>(),
    get()
)

private fun Scope.createDataloreServiceGenerator() = DataloreServiceGeneratorImpl(
    get(),
    get<OSIntegrationManager>()
)

/**
 * Any channel discriminator without a registered subclass falls back to the single deserializer
 * bound under the DefaultDeserializer.Extension qualifier.
 */
private fun Scope.resolveChannelDeserializer(classDiscriminator: String?): DeserializationStrategy<ChannelExtension> =
    get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension))

/**
 * Tool extensions use the same qualifier as channels, resolved as a ToolExtension strategy.
 */
private fun Scope.resolveToolDeserializer(classDiscriminator: String?): DeserializationStrategy<ToolExtension> =
    get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension))

private fun Scope.createSerializersModule(): SerializersModule = SerializersModule {
    // Registrars are resolved once, when the module is built, so registrars bound later are not
    // included.
    val registrars = getAll<ExtensionRegistrar>()

    polymorphic(ChannelExtension::class) {
        registrars.forEach { it.registerChannelSerializer(this) }
        defaultDeserializer { resolveChannelDeserializer(it) }
    }

    polymorphic(ToolExtension::class) {
        registrars.forEach { it.registerToolSerializer(this) }
        defaultDeserializer { resolveToolDeserializer(it) }
    }

    // ToolUpdate has a fixed set of two subclasses and no default deserializer, so any other
    // discriminator fails to decode.
    polymorphic(ToolUpdate::class) {
        subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
        subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
}
