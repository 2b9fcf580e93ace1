/*
 * Each factory is a Koin Scope extension that resolves its constructor arguments from the same
 * scope by type and builds a service implementation; none of them reads the ParametersHolder it is
 * given. Every type they resolve must be bound in the scope, or the Koin lookup fails when the
 * factory runs. The file-utilities factory can first clear the Toolbox temp cache directory,
 * depending on a command-line flag. The serializers factory gathers every ExtensionRegistrar to
 * assemble polymorphic serialization for channel extensions, tool extensions and tool updates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.tinylog.kotlin.Logger

// Factories that build the core services and the serializers module from a Koin scope.

private fun Scope.createEndUserAgreementManager(holder: ParametersHolder): EndUserAgreementManager =
  EndUserAgreementManagerImpl(get(), JavaPreferences)

private fun Scope.createServiceManager(holder: ParametersHolder): ServiceManager =
  ServiceManagerImpl(
    getAll(), get(), get(), get(), get()
  )

private fun Scope.createOnboardingManager(holder: ParametersHolder): OnboardingManager =
  OnboardingManagerImpl(get<StorageManager>(), get<CoroutineScope>())

private fun Scope.createExeIconProvider(holder: ParametersHolder): ExeIconProviderImpl =
  ExeIconProviderImpl()

private fun Scope.createApplicationsRefresher(holder: ParametersHolder): ApplicationsRefresher =
  ApplicationsRefresherImpl(get(), get())

private fun Scope.createCacheManagerFactory(holder: ParametersHolder): CacheManagerFactory {
  return CacheManagerFactoryImpl(get(), get(), get(), get())
}

private fun Scope.createFileUtils(holder: ParametersHolder): FileUtils {
  // The path is the cache location with a "temp" child appended, for example cache/temp.
  val tempDirectory = get<WellKnownPaths>().toolboxCacheLocation.resolve("temp")
  if (get<CommandLine>().shouldCleanTempDirectory) {
    try {
      Logger.debug("Removing temp directory '$tempDirectory'")
      // A failed delete is only logged, so FileUtilsImpl still receives the same path even if old
      // files remain.
      get<FileSystem>().deleteRecursively(tempDirectory)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to remove '$tempDirectory'")
    }
  }

  return FileUtilsImpl(tempDirectory)
}

private fun Scope.createHostResolver(holder: ParametersHolder): HostResolver = HostResolver()

private fun Scope.createSpaceInstanceVerifier(holder: ParametersHolder): SpaceInstanceVerifier =
  SpaceInstanceVerifier(get(), get())

private fun Scope.createSpaceServiceGenerator(holder: ParametersHolder): SpaceServiceGenerator =
  SpaceServiceGeneratorImpl(get(), get<SpaceInstanceVerifier>(), get(), get<CoroutineScope>())

private fun Scope.createDataloreServiceGenerator(holder: ParametersHolder): DataloreServiceGeneratorImpl =
  DataloreServiceGeneratorImpl(get(), get())

private fun Scope.createSerializersModule(holder: ParametersHolder): SerializersModule {
  val module = SerializersModule {
    // The registrars are fetched once and shared by both extension hierarchies below.
    val registrars = getAll<ExtensionRegistrar>()
    polymorphic(ChannelExtension::class) {
      registrars.forEach { it.registerChannelSerializer(this) }

      // Any serial name no registrar claimed decodes through the deserializer bound under
      // DefaultDeserializer.Extension instead of failing, and the key itself is ignored.
      defaultDeserializer { key -> get(named(DefaultDeserializer.Extension)) }
    }

    polymorphic(ToolExtension::class) {
      registrars.forEach { it.registerToolSerializer(this) }

      defaultDeserializer { key -> get(named(DefaultDeserializer.Extension)) }
    }

    polymorphic(ToolUpdate::class) {
      // ToolUpdate accepts only these two subclasses and has no fallback, so an unknown type name
      // fails to decode.
      subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
      subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
  }

  return module
}
