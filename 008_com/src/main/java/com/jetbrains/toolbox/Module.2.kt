/*
 * Builds Koin-scoped factories for the project sources, the project manager and the kotlinx
 * serialization module. Each project source gets its own JSON cache from CacheManagerFactory,
 * typed as a list of projects and starting from an empty list; all other constructor arguments are
 * resolved from the scope by type. The project manager receives every ProjectSource binding at
 * once. The serializers module wires polymorphic extension types through the registered
 * ExtensionRegistrars.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.projects.ProjectSource
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.projects.local.VisualStudioProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

private fun Scope.createIntelliJProjectSource(): IntelliJProjectSource {
  // The cache is tied to its own file name, so IntelliJ and Visual Studio entries stay apart even
  // though both store LocalProject lists.
  val ideProjectsCache = get<CacheManagerFactory>().create(
    "intellij_projects.json",
    serializer = ListSerializer(LocalProject.serializer()),
    emptyList()
  )
  return IntelliJProjectSource(get(), get(), get(), get(), ideProjectsCache, get(), get(), get(), get(),
    get())
}

private fun Scope.createSpaceProjectSource(): SpaceProjectSource {
  // Remote projects use the RemoteProject serializer and are passed in by the named parameter
  // spaceFileManager.
  val spaceFileManager = get<CacheManagerFactory>().create(
    "space_projects.json",
    serializer = ListSerializer(RemoteProject.serializer()),
    defaultValue = emptyList()
  )
  return SpaceProjectSource(get(), get(),
    spaceFileManager = spaceFileManager, get()
  )
}

private fun Scope.createVisualStudioProjectSource(): VisualStudioProjectSource {
  val vsProjectsCache = get<CacheManagerFactory>().create(
    "vs_projects.json",
    serializer = ListSerializer(LocalProject.serializer()),
    emptyList()
  )
  return VisualStudioProjectSource(get(), get(), vsProjectsCache, get(),
    get())
}

private fun Scope.createProjectManager(): ProjectManagerImpl {
  // getAll collects every ProjectSource bound in the scope, so a new source is added by binding it
  // rather than by editing this call.
  return ProjectManagerImpl(getAll<ProjectSource>(), get(), get(),
    get(), get())
}

private fun Scope.createProjectCache(): ProjectCache {
  return ProjectCache()
}

private fun Scope.createHostResolver(): HostResolver {
  return HostResolver()
}

private fun Scope.createSpaceServiceGenerator(): SpaceServiceGenerator {
  return SpaceServiceGeneratorImpl(get(), get(), get(),
    get())
}

private fun Scope.createSerializersModule(): SerializersModule {
  return SerializersModule {
    // Registrars are read once, when the module is built; any bound afterwards are not seen.
    val extensionRegistrars = getAll<ExtensionRegistrar>()
    // Unknown extension types fall back to the shared default extension deserializer
    this.polymorphic(ChannelExtension::class) {
      // this@polymorphic passes the polymorphic builder, not the outer module builder, to each
      // registrar.
      extensionRegistrars.forEach { extensionRegistrar -> extensionRegistrar.registerChannelSerializer(this@polymorphic) }
      defaultDeserializer {
        // This lookup runs only when an unregistered type is decoded, and the named qualifier
        // picks this strategy among other DeserializationStrategy bindings.
        get<DeserializationStrategy<ChannelExtension>>(
          named(
            DefaultDeserializer.Extension
          )
        )
      }
    }
    this.polymorphic(ToolExtension::class) {
      extensionRegistrars.forEach { extensionRegistrar -> extensionRegistrar.registerToolSerializer(this@polymorphic) }
      defaultDeserializer {
        get<DeserializationStrategy<ToolExtension>>(
          named(
            DefaultDeserializer.Extension
          )
        )
      }
    }
    // With no default deserializer here, any type other than Full or Patches fails to decode.
    this.polymorphic(ToolUpdate::class) {
      subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
      subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
  }
}
