/*
 * Runs plugin auto-update as a coroutine that restarts whenever the auto-update setting changes
 * and stops its work when the setting turns off. While enabled, it waits for the plugin manager's
 * initial load and then shares one snapshot of available updates between two coroutines. The first
 * coroutine installs each update that all vetoers allow, records denied plugin IDs in a shared
 * state flow, and raises one notification for the plugins not yet reported. The second coroutine
 * wakes on a fixed interval, drops vetoed IDs that no longer have an update, and asks the vetoers
 * again for the rest.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Read once when the file is loaded. A numeric system property is taken as minutes, so "5" gives 5
 * minutes; an absent or non-numeric value gives 10 minutes.
 */
private val VETO_RETRY_INTERVAL: Duration =
  run {
    val override = System.getProperty("toolbox.plugin.autoupdate.veto.retry.minutes")?.toLongOrNull()
    if (override != null) {
      override.minutes
    }
    else {
      10.minutes
    }
  }


private val autoupdateNotificationCategory =
  NotificationCategory("Plugin Autoupdate", trl("Plugin Autoupdate"))

/**
 * Default notifier that shows a Toolbox notification.
 */
private val defaultVetoedPluginNotifier: VetoedPluginNotifier = object : VetoedPluginNotifier {
  override suspend fun notifyVetoed(title: LocalizableString, description: LocalizableString) {
    change {
      showNotification(
        category = autoupdateNotificationCategory,
        title = title,
        icon = NotificationIcon.info,
        severity = NotificationSeverity.Generic,
        description = description,
        duration = NotificationDuration.Medium,
      )
    }
  }
}

/**
 * Coroutine that drives plugin auto-update while it is enabled in the settings.
 *
 * For each update reported by [PluginManager.availablePluginUpdates], every [vetoers]
 * entry is consulted. If all entries allow (or the list is empty), the plugin is updated.
 * The first entry to [PluginAutoupdateVetoerVerdict.Deny] short-circuits; vetoed plugins
 * that have not been notified about yet are reported through [notifier].
 *
 * Previously vetoed plugins are re-attempted every [VETO_RETRY_INTERVAL]. Entries that
 * disappear from the marketplace-reported update set are removed from the vetoed set
 * so they never linger.
 */
@VisibleForTesting
internal suspend fun pluginAutoupdateWorker(
  settingsManager: SettingsManager,
  pluginManager: PluginManager,
  vetoers: List<PluginAutoupdateVetoer>,
  notifier: VetoedPluginNotifier = defaultVetoedPluginNotifier,
) {
  // collectLatest cancels the running block when a new value arrives, so switching to false
  // cancels autoupdateWorkerImpl, which never returns on its own. distinctUntilChanged stops
  // changes to other settings from restarting the work.
  settingsManager.settings.map { it.isAutoUpdatePluginsEnabled }.distinctUntilChanged().collectLatest { enabled ->
    Logger.info("Plugin auto-update is ${if (enabled) "enabled" else "disabled"}")
    if (enabled) autoupdateWorkerImpl(pluginManager, vetoers, notifier)
  }
}

private suspend fun autoupdateWorkerImpl(
  pluginManager: PluginManager,
  vetoers: List<PluginAutoupdateVetoer>,
  notifier: VetoedPluginNotifier,
) {
  pluginManager.awaitInitialLoading()
  // Recreated on each enable, so vetoes are forgotten after disabling and re-enabling. Both
  // coroutines below change it through update.
  val vetoedPluginIds = MutableStateFlow<Set<String>>(emptySet())
  coroutineScope {
    // stateIn suspends until the first emission and keeps the latest update list in .value, which
    // the retry loop reads as a snapshot.
    val availableUpdates = pluginManager.availablePluginUpdates.stateIn(this)

    launch {
      // Holds the IDs already announced, so that later emissions of the same vetoed update do not
      // raise another notification.
      val notifiedPluginIds = mutableSetOf<String>()
      availableUpdates.collect { updates ->
        val vetoed = mutableListOf<MarketplacePluginUpdate>()
        for (update in updates) {
          if (isAllowedByVetoers(update, vetoers)) {
            Logger.info("Auto-updating plugin: ${update.readable}")
            try {
              pluginManager.update(update.xmlId)
              // A successful update clears the announced mark, so a later veto of the same plugin
              // is reported again. A failed update is only logged and is not put into the vetoed
              // set.
              notifiedPluginIds.remove(update.pluginId)
            }
            catch (e: Exception) {
              Logger.error(e, "Failed to update plugin: ${update.readable}")
            }
          }
          else {
            vetoed += update
          }
        }
        if (vetoed.isNotEmpty()) {
          // Drops announced IDs that the retry loop has already removed from the vetoed set. For
          // example, if A was announced and was then updated by the retry loop, a new vetoed
          // update for A is announced again.
          notifiedPluginIds.retainAll(vetoedPluginIds.value)
          vetoedPluginIds.update { prev -> prev + vetoed.map { it.pluginId } }
          val freshlyVetoed = vetoed.filter { it.pluginId !in notifiedPluginIds }
          if (freshlyVetoed.isNotEmpty()) {
            Logger.info("Plugins vetoed for auto-update: ${freshlyVetoed.map { it.pluginId }}")
            // Plugins that get cannot find are left out. If none are found, nothing is shown and
            // the IDs stay unannounced, so a later emission can announce them.
            val plugins = freshlyVetoed.mapNotNull { pluginManager.get(it.xmlId) }
            if (plugins.isNotEmpty()) {
              val (title, description) = if (plugins.size == 1) {
                notificationOnePlugin(plugins.first())
              }
              else {
                notificationSeveralPlugins(plugins)
              }
              notifier.notifyVetoed(title = title, description = description)
              notifiedPluginIds += freshlyVetoed.map { it.pluginId }
            }
          }
        }
      }
    }

    // periodically re-attempts updating the plugins that were previously vetoed
    launch {
      while (true) {
        // Sleeps before the first check, so no retry happens until one interval after enabling.
        delay(VETO_RETRY_INTERVAL)
        val currentVetoed = vetoedPluginIds.value
        if (currentVetoed.isEmpty()) continue
        val currentAvailable = availableUpdates.value
        val retryup = currentAvailable.filter { it.pluginId in currentVetoed }
        // piggyback by trimming vetoed IDs that no longer have an update available
        val availableIds = currentAvailable.map { it.pluginId }.toSet()
        // Example: with vetoed {A, B} and an update available only for A, B is removed and only A
        // is retried.
        val stale = currentVetoed - availableIds
        if (stale.isNotEmpty()) vetoedPluginIds.update { it - stale }
        if (retryup.isEmpty()) continue
        val succeed = mutableListOf<MarketplacePluginUpdate>()
        // Updates that are denied again stay in the vetoed set and raise no new notification here.
        for (update in retryup) {
          if (isAllowedByVetoers(update, vetoers)) {
            Logger.info("Retrying auto-update for previously vetoed plugin: ${update.readable}")
            try {
              pluginManager.update(update.xmlId)
              succeed += update
            }
            catch (e: Exception) {
              Logger.error(e, "Failed to update plugin: ${update.readable}")
            }
          }
        }
        if (succeed.isNotEmpty()) {
          // Only successful updates are removed. Failed ones stay in the set and are retried at
          // the next interval.
          vetoedPluginIds.update { it - succeed.map { u -> u.pluginId }.toSet() }
        }
      }
    }
  }
}

/**
 * Runs each vetoer in order. Returns `true` only if every vetoer explicitly allows.
 * An exception thrown from any vetoer is treated as a denial so we never accidentally
 * allow unvetted updates.
 */
private fun isAllowedByVetoers(
  update: MarketplacePluginUpdate,
  vetoers: List<PluginAutoupdateVetoer>,
): Boolean {
  // Stops at the first denial or failure. An empty list of vetoers allows every update.
  for (vetoer in vetoers) {
    val allowed = try {
      when (val verdict = vetoer.isUpdateAllowed(update)) {
        is PluginAutoupdateVetoerVerdict.Allow -> true
        is PluginAutoupdateVetoerVerdict.Deny -> {
          Logger.debug("Auto-update denied for ${update.readable}: ${verdict.reason}")
          false
        }
      }
    }
    catch (e: Exception) {
      Logger.error(e, "Vetoer ${vetoer::class.java.simpleName} failed to compute")
      // A thrown exception counts as a denial, with the same effect as Deny.
      false // fail closed
    }
    if (!allowed) return false
  }
  return true
}

/**
 * Returns the title and description used when exactly one plugin is newly vetoed.
 */
private fun notificationOnePlugin(plugin: InstalledPlugin): Pair<LocalizableString, LocalizableString> {
  return Pair(
    trl("{{plugin}} update available", "plugin" to plugin.name),
    trl(
      "The update will be installed automatically when {{plugin}} is not in use.",
      "plugin" to plugin.name
    )
  )
}

/**
 * plugins.size is given both as the number that selects the singular or plural message and as the
 * text for the {{count}} placeholder.
 */
private fun notificationSeveralPlugins(plugins: List<InstalledPlugin>): Pair<LocalizableString, LocalizableString> {
  return Pair(
    trn(
      msgId = "Update available for {{count}} plugin",
      msgIdPlural = "Updates available for {{count}} plugins",
      number = plugins.size,
      "count" to plugins.size.toString()
    ),
    trn(
      msgId = "{{count}} update will be installed automatically when the plugin is not in use.",
      msgIdPlural = "{{count}} updates will be installed automatically when its plugin is not in use.",
      number = plugins.size,
      "count" to plugins.size.toString(),
    )
  )
}
