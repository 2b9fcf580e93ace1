/*
 * Koin module that wires up support for VS Code-like editors. It registers an extension installer
 * and four services under one shared qualifier: detected-tool info, the Linux desktop-file filter,
 * the logs directory and product handling. Each of the four is also bound to its generic interface
 * so it can be looked up by that interface. The tool-info provider, desktop-file filter and
 * product handler all receive every InstallationInfoProvider through getAll(), and the seven
 * per-editor providers at the end of the block supply them. The module also tags four well-known
 * applications as VsCodeFamily.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.tagApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.vscode.paths.CursorInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodeInsidersInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodeInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodiumInsidersInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodiumInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.WindsurfInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.WindsurfNextInstallationInfoProvider

import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Shared by the four interface bindings below; each has a distinct concrete type, so reusing one
 * name does not make their definitions clash.
 */
private val vscodeQualifier: StringQualifier = named("vscode-like")

val vscodeModule: Module =
  module {
    // Unqualified, so it is resolved by its own class type.
    single { VsCodeExtensionInstaller(get()) }

    single(vscodeQualifier) {
      // Koin singles are created lazily on first request, so getAll() here still includes the
      // providers declared later in this block.
      VsCodeDetectedToolInfoProvider(
        os = get(),
        aggregatedFeatureToggles = get(),
        fileSystem = get(),
        imageManager = get(),
        exeIconProvider = get(),
        installationInfoProviders = getAll(),
      )
    } bind DetectedToolInfoProvider::class

    single(vscodeQualifier) {
      // The filter receives the whole list of installation info providers rather than one.
      VsCodeLikeLinuxDesktopFileFilter(getAll())
    } bind LinuxDesktopFileFilter::class

    single(vscodeQualifier) {
      VsCodeLikeLogsDirectoryProvider(get())
    } bind ToolLogsDirectoryProvider::class

    single(vscodeQualifier) {
      // pathProviders uses the same getAll() list as the detected-tool provider, so both see the
      // same set of editors.
      VsCodeToolProductHandler(
        fileSystem = get(),
        availableToolsFacade = get(),
        pathProviders = getAll(),
      )
    } bind ToolProductHandler::class

    // Only these four application entries are tagged as VsCodeFamily.
    tagApplications(
      VsCodeFamily,
      listOf(
        WellKnownApplications.vsCode,
        WellKnownApplications.vsCodium,
        WellKnownApplications.cursor,
        WellKnownApplications.windsurf,
      ),
    )

    // Each provider gets its own type qualifier so that getAll<InstallationInfoProvider>() sees every one of them
    single(TypeQualifier(VsCodeInstallationInfoProvider::class)) { VsCodeInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    // Stable and insiders builds are separate definitions, so each adds its own entry to the
    // getAll() list.
    single(TypeQualifier(VsCodeInsidersInstallationInfoProvider::class)) { VsCodeInsidersInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    single(TypeQualifier(VsCodiumInstallationInfoProvider::class)) { VsCodiumInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    single(TypeQualifier(VsCodiumInsidersInstallationInfoProvider::class)) { VsCodiumInsidersInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    single(TypeQualifier(CursorInstallationInfoProvider::class)) { CursorInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    single(TypeQualifier(WindsurfInstallationInfoProvider::class)) { WindsurfInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
    single(TypeQualifier(WindsurfNextInstallationInfoProvider::class)) { WindsurfNextInstallationInfoProvider(get()) } bind InstallationInfoProvider::class
  }
