/*
 * Koin factory functions here build a serializers module and a set of worker objects, each pulling
 * its collaborators from the given Scope. None of them reads its ParametersHolder. The serializers
 * module covers polymorphic channel and tool extensions and tool updates. Each worker function
 * resolves its dependencies at the moment it is called, so everything it asks for with get must
 * already be resolvable in that scope. The installing worker asks for a ToolInstanceHelper, which
 * toolInstanceHelper here can construct.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.datetime.Clock
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Extensions register their own serializers; unknown class names fall back to a default deserializer.
private fun serializersModule(scope: Scope, parameters: ParametersHolder): SerializersModule = SerializersModule {
  // The registrar list is taken once, while the module is being built, so registrars that become
  // resolvable later are not included in this module.
  val registrars = scope.getAll<ExtensionRegistrar>()
  // Each registrar adds its own channel subclasses to this builder, in the order getAll returned
  // them.
  polymorphic(ChannelExtension::class) {
    for (registrar in registrars) {
      registrar.registerChannelSerializer(this)
    }
    // The discriminator name passed in may be null, and it is handed as is to channelDeserializer,
    // which decides how to decode classes that no registrar registered.
    defaultDeserializer { className -> channelDeserializer(scope, className) }
  }
  polymorphic(ToolExtension::class) {
    for (registrar in registrars) {
      registrar.registerToolSerializer(this)
    }
    // Tool extensions get the same fallback as channels, but through toolDeserializer.
    defaultDeserializer { className -> toolDeserializer(scope, className) }
  }
  // Only these two subclasses are registered for ToolUpdate, with no registrar hook and no default
  // deserializer, so any other discriminator fails to decode.
  polymorphic(ToolUpdate::class) {
    subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
    subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
  }
}

/**
 * The constructor takes positional arguments, so this order must follow ToolInstanceHelperImpl's
 * parameter order.
 */
private fun toolInstanceHelper(scope: Scope, parameters: ParametersHolder): ToolInstanceHelper =
  ToolInstanceHelperImpl(
    scope.get<ImageManager>(),
    scope.get<Clock>(),
    scope.get<OS.Type>(),
    scope.get<VmOptionsManager>(),
    scope.get<ShellLaunchersToolExtensionFactory>(),
    scope.get<FileSystem>(),
  )

private fun idleStateWorker(scope: Scope, parameters: ParametersHolder): IdleStateWorker {
  // The inhibitor is resolved once, but the lambda below reads restartRequested.value on every
  // call, so the worker sees the current flag rather than a snapshot.
  val restartInhibitor = scope.get<AppRestartInhibitor>()
  return IdleStateWorker(
    Win32Integration::isUnrestrictedConnection,
    { restartInhibitor.restartRequested.value },
    scope.get<ToolCleanupManager>(),
  )
}

private fun refreshStateWorker(scope: Scope, parameters: ParametersHolder): RefreshStateWorker =
  RefreshStateWorker(
    scope.getAll<ToolRefreshHandler>(),
    scope.get<ChangeOptionsCalculator>(),
    scope.get<FileSystem>(),
  )

private fun downloadStateWorker(scope: Scope, parameters: ParametersHolder): DownloadStateWorker =
  DownloadStateWorker(
    scope.get<DownloadManager>(),
    scope.get<FileUtils>(),
    scope.get<IDESMetrics>(),
  )

private fun patchDownloadStateWorker(scope: Scope, parameters: ParametersHolder): PatchDownloadStateWorker =
  PatchDownloadStateWorker(
    scope.get<DownloadManager>(),
    scope.get<FileUtils>(),
  )

private fun verificationStateWorker(scope: Scope, parameters: ParametersHolder): VerificationStateWorker =
  VerificationStateWorker(scope.get<FileSystem>())

private fun patchVerificationStateWorker(scope: Scope, parameters: ParametersHolder): PatchVerificationStateWorker =
  PatchVerificationStateWorker(scope.get<FileSystem>())

private fun backupVerificationStateWorker(scope: Scope, parameters: ParametersHolder): BackupVerificationStateWorker =
  BackupVerificationStateWorker(scope.get<FileSystem>())

private fun unpackStateWorker(scope: Scope, parameters: ParametersHolder): UnpackStateWorker =
  UnpackStateWorker(
    scope.get<FileSystem>(),
    scope.getAll<PackageExtractor>(),
    scope.get<FileUtils>(),
  )

private fun patchingStateWorker(scope: Scope, parameters: ParametersHolder): PatchingStateWorker =
  PatchingStateWorker(
    scope.get<FileSystem>(),
    scope.get<FileUtils>(),
    scope.get<ShellEnvironment>(),
  )

private fun installingStateWorker(scope: Scope, parameters: ParametersHolder): InstallingStateWorker =
  InstallingStateWorker(
    scope.get<ToolUninstaller>(),
    scope.get<LocalToolScanner>(),
    scope.get<ToolInstanceHelper>(),
    scope.getAll<ToolInstaller>(),
    scope.get<FileSystem>(),
    scope.get<Clock>(),
    scope.get<OS.Type>(),
    scope.get<SettingsManager>().settings,
  )

// The plist resolver is optional; it is only registered on some platforms.
private fun selfUpdateStateWorker(scope: Scope, parameters: ParametersHolder): SelfUpdateStateWorker =
  SelfUpdateStateWorker(
    scope.get<CommandLine>(),
    scope.get<FileSystem>(),
    scope.get<ProcessLauncher>(),
    scope.get<UIWindowManager>(),
    scope.get<OS.Type>(),
    scope.get<AppRestartInhibitor>(),
    scope.get<ExitTrigger>(),
    scope.getOrNull<PlistResolver>(),
  )
