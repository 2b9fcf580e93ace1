package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.ui.actions.navigateToKitchenSinkAction
import com.jetbrains.toolbox.ui.actions.navigateToSettingsAction
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.telemetry.UiStatisticsSubmitterWorker
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.TrayWidgetPreloader
import com.jetbrains.toolbox.ui.window.widgetOpenFullAppAction
import com.jetbrains.toolbox.ui.window.WindowDiagnosticsImpl
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import com.jetbrains.toolbox.ui.window.actionMenu.toggleSidebarAction

import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Each it.get() resolves by the constructor parameter's type when the instance is first created,
 * so a missing dependency fails then, not when this module loads.
 */
val uiModule = module {

  action { uiModuleKitchenSinkAction(this) }

  action { uiModuleSettingsAction(this) }

  action { uiModuleToggleSidebarAction(this) }

  action { uiModuleOpenFullAppAction(this) }

  // single keeps one shared instance per container.
  single { uiModuleTrayIconManager(this) }

  single { uiModuleTrayWidgetPreloader(this) }

  single { uiModuleTrayWidget(this) }

  // The definition is keyed by the return type WindowManagerImpl, so consumers must request the
  // concrete class; the same holds for WindowDiagnosticsImpl below.
  single { uiModuleWindowManager(this) }

  single { uiModuleWindowDiagnostics(this) }

  renderer { uiModuleRenderModule(this) }

  single { uiModuleProductInstallServiceHandler(this) }

  single { uiModuleStatisticsSubmitterWorker(this) }
}

private fun uiModuleKitchenSinkAction(it: Scope): Action = navigateToKitchenSinkAction(it.get(), it.get())

private fun uiModuleSettingsAction(it: Scope): Action = navigateToSettingsAction(it.get(), it.get())

private fun uiModuleToggleSidebarAction(it: Scope): Action = toggleSidebarAction()

private fun uiModuleOpenFullAppAction(it: Scope): Action = widgetOpenFullAppAction(it.get())

private fun uiModuleTrayIconManager(it: Scope): TrayIconManager = TrayIconManager(it.get())

private fun uiModuleTrayWidgetPreloader(it: Scope): TrayWidgetPreloader =
  TrayWidgetPreloader(it.get(), it.get(), it.get(), it.get())

/**
 * TrayWidget takes 14 arguments: 13 each resolve one definition by parameter type, while the
 * twelfth collects every TrayMenuExtraItem definition and is an empty list when none is declared.
 */
private fun uiModuleTrayWidget(it: Scope): TrayWidget =
  TrayWidget(it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.getAll<TrayMenuExtraItem>(), it.get(), it.get())

private fun uiModuleWindowManager(it: Scope): WindowManagerImpl = WindowManagerImpl(it.get(), it.get())

private fun uiModuleWindowDiagnostics(it: Scope): WindowDiagnosticsImpl = WindowDiagnosticsImpl()

private fun uiModuleRenderModule(it: Scope): UiRenderModule = JbaRhizomeScreenImpl(it.get())

private fun uiModuleProductInstallServiceHandler(it: Scope): ProductInstallServiceHandler =
  ProductInstallServiceHandler(it.get(), it.get(), it.get(), it.get())

private fun uiModuleStatisticsSubmitterWorker(it: Scope): UiStatisticsSubmitterWorker =
  UiStatisticsSubmitterWorker(it.get(), it.get(), it.get())
