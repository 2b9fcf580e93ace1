/*
 * Holds the fixed ActionId values for the app's UI actions, each made from a string with a "ui."
 * prefix. Builders such as those in NavigationActions pass these ids to buildAction together with
 * a label and callback.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * The actions the app's own windows offer; each is registered once under its id and looked up by
 * it.
 */
object UIActions {
  /**
   * Each id follows the pattern of the property name in kebab case after "ui.", e.g. addConnection
   * gives "ui.add-connection"; new ids keep that form.
   */
  val addConnection: ActionId = ActionId("ui.add-connection")
  /**
   * Used by checkForUpdatesAction.
   */
  val checkForUpdates: ActionId = ActionId("ui.check-for-updates")
  val collectLogs: ActionId = ActionId("ui.collect-logs")
  val helpPage: ActionId = ActionId("ui.help-page")
  val navigateToGatewayEnvironment: ActionId = ActionId("ui.navigate-to-gateway-environment")
  val navigateToGatewayPlugins: ActionId = ActionId("ui.navigate-to-gateway-plugins")
  val navigateToGatewayProvider: ActionId = ActionId("ui.navigate-to-gateway-provider")
  /**
   * Used by navigateToKitchenSinkAction; navigateToSettings below is used by
   * navigateToSettingsAction.
   */
  val navigateToKitchenSink: ActionId = ActionId("ui.navigate-to-kitchen-sink")
  val navigateToRecents: ActionId = ActionId("ui.navigate-to-recents")
  val navigateToSettings: ActionId = ActionId("ui.navigate-to-settings")
  val navigateToTools: ActionId = ActionId("ui.navigate-to-tools")
  val reportIssue: ActionId = ActionId("ui.report-issue")
  val showLogs: ActionId = ActionId("ui.show-logs")
  val toggleSidebar: ActionId = ActionId("ui.toggle-sidebar")
  val widgetOpenFullApp: ActionId = ActionId("ui.widget-open-full-app")
  val widgetQuit: ActionId = ActionId("ui.widget-quit")
  val zoomIn: ActionId = ActionId("ui.zoom-in")
  val zoomOut: ActionId = ActionId("ui.zoom-out")
  val zoomReset: ActionId = ActionId("ui.zoom-reset")
}
