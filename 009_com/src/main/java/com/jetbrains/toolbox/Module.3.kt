/*
 * Builds services for a Koin dependency-injection scope: each factory takes the Scope and a
 * ParametersHolder, and most resolve their collaborators with scope.get or scope.getAll before
 * calling a constructor. Each project source gets its own CacheManagerImpl backed by a JSON file
 * in the toolbox cache directory, and the project manager later collects every bound
 * ProjectSource. The serializers module asks every ExtensionRegistrar to add channel and tool
 * extension subtypes, and falls back to a named default deserializer. The rest wire the tool
 * update state workers to the download manager, accounts, file system and tool provider state. No
 * factory here reads params.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.managers.ChannelHistoryConverter
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.local.VisualStudioProjectSource
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Caches Space remote projects in space_projects.json under the toolbox cache directory. An empty
 * list is passed to the cache next to the path, serializer and file system. The cache and the
 * source resolve the same CoroutineContext from the scope.
 */
private fun createSpaceProjectSource(scope: Scope, params: ParametersHolder): SpaceProjectSource {
    val filePath = StandardPaths.toolboxCacheDir.resolve("space_projects.json")
    // The list serializer must match the element type the source stores, RemoteProject here and
    // LocalProject below. The two caches use different file names, so neither overwrites the
    // other's file.
    val projectsCache = CacheManagerImpl(
        filePath,
        ListSerializer(RemoteProject.serializer()),
        scope.get(FileSystem::class),
        emptyList(),
        scope.get(ImageManager::class),
        scope.get(CoroutineContext::class)
    )

    return SpaceProjectSource(
        scope.get(DownloadManager::class),
        scope.get(SpaceAccountProvider::class),
        projectsCache,
        scope.get(CoroutineContext::class)
    )
}

/**
 * Same shape as the Space factory, but for local Visual Studio projects cached in
 * vs_projects.json. It takes the application model, local applications and OpenItemManager instead
 * of the download manager and Space account provider.
 */
private fun createVisualStudioProjectSource(scope: Scope, params: ParametersHolder): VisualStudioProjectSource {
    val filePath = StandardPaths.toolboxCacheDir.resolve("vs_projects.json")
    val projectsCache = CacheManagerImpl(
        filePath,
        ListSerializer(LocalProject.serializer()),
        scope.get<FileSystem>(),
        emptyList(),
        scope.get(ImageManager::class),
        scope.get(CoroutineContext::class)
    )

    return VisualStudioProjectSource(
        scope.get(ApplicationManagerModelHolder::class),
        scope.get(LocalApplications::class),
        projectsCache,
        scope.get(OpenItemManager::class),
        scope.get(CoroutineContext::class)
    )
}

/**
 * getAll hands the manager every ProjectSource bound in the scope, so adding a source needs only a
 * new binding. The OpenItemManager it receives is also used by the Visual Studio source.
 */
private fun createProjectManager(scope: Scope, params: ParametersHolder): ProjectManagerImpl {
    return ProjectManagerImpl(
        scope.getAll(ProjectSource::class),
        scope.get(StatisticsManager::class),
        scope.get(SpaceVcsInfoProvider::class),
        scope.get(SettingsManager::class),
        scope.get(OpenItemManager::class),
        scope.get(CoroutineContext::class)
    )
}

/**
 * This factory and createHostResolver take nothing from the scope.
 */
private fun createProjectCache(scope: Scope, params: ParametersHolder): ProjectCache {
    return ProjectCache()
}

private fun createHostResolver(scope: Scope, params: ParametersHolder): HostResolver {
    return HostResolver()
}

private fun createSpaceServiceGenerator(scope: Scope, params: ParametersHolder): SpaceServiceGenerator {
    return SpaceServiceGeneratorImpl(
        scope.get(SpaceAccountProvider::class),
        scope.get(SpaceInstanceVerifier::class),
        scope.get(OSIntegrationManager::class),
        scope.get(CoroutineContext::class)
    )
}

// Fallback for channel extensions whose type no registrar knows
private fun channelDeserializer(scope: Scope, name: String?): DeserializationStrategy<ChannelExtension> {
    // The unknown type name passed in is not used, so every unrecognised channel extension is
    // handed to the same DefaultDeserializer.Extension binding.
    return scope.get(named(DefaultDeserializer.Extension))
}

// Fallback for tool extensions whose type no registrar knows
private fun toolDeserializer(scope: Scope, name: String?): DeserializationStrategy<ToolExtension> {
    return scope.get(named(DefaultDeserializer.Extension))
}

private fun createSerializersModule(scope: Scope, params: ParametersHolder): SerializersModule {
    return SerializersModule {
        // Registrars are read once, while the module is being built, so a registrar bound after
        // this factory runs is not seen.
        val extensionRegistrars = scope.getAll<ExtensionRegistrar>()

        polymorphic(ChannelExtension::class) {
            extensionRegistrars.forEach { it.registerChannelSerializer(this) }
            // kotlinx.serialization calls this with the class discriminator, which may be null,
            // when no registered subclass matches. The lambda passes it on to the fallback.
            defaultDeserializer {
                channelDeserializer(scope, it)
            }
        }

        polymorphic(ToolExtension::class) {
            extensionRegistrars.forEach { it.registerToolSerializer(this) }
            defaultDeserializer {
                toolDeserializer(scope, it)
            }
        }

        // ToolUpdate's subtypes are fixed here rather than supplied by registrars, so an update
        // decodes only as Full or Patches.
        polymorphic(ToolUpdate::class) {
            subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
            subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
        }
    }
}

private fun createChannelHistoryConverter(scope: Scope, params: ParametersHolder): ChannelHistoryConverter {
    // Reads the AvailableToolProvider's state property; RefreshStateWorker below is given the same
    // state.
    return ChannelHistoryConverter(scope.get<AvailableToolProvider>().state)
}

private fun createIdleStateWorker(scope: Scope, params: ParametersHolder): IdleStateWorker {
    // Passes a function reference rather than a result, so the connection check runs whenever the
    // worker calls it, not once at construction.
    return IdleStateWorker(Win32Integration::isUnrestrictedConnection)
}

/**
 * The worker receives every ToolRefreshHandler bound in the scope, together with the provider
 * state and the file system.
 */
private fun createRefreshStateWorker(scope: Scope, params: ParametersHolder): RefreshStateWorker {
    return RefreshStateWorker(
        scope.get<AvailableToolProvider>().state,
        scope.getAll(ToolRefreshHandler::class),
        scope.get(FileSystem::class)
    )
}

private fun createDownloadStateWorker(scope: Scope, params: ParametersHolder): DownloadStateWorker {
    // The download and patch download workers take the same two dependencies, the download manager
    // and the account manager.
    return DownloadStateWorker(scope.get(DownloadManager::class), scope.get(AccountManager::class))
}

private fun createPatchDownloadStateWorker(scope: Scope, params: ParametersHolder): PatchDownloadStateWorker {
    return PatchDownloadStateWorker(scope.get(DownloadManager::class), scope.get(AccountManager::class))
}

private fun createVerificationStateWorker(scope: Scope, params: ParametersHolder): VerificationStateWorker {
    // Verification needs only the file system from the scope.
    return VerificationStateWorker(scope.get(FileSystem::class))
}
