package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

/** A setting the user cannot change because a policy (an enterprise configuration) fixes it. */
enum class LockedSetting {
  InstallUpdatesAutomatically,
  InstallToolUpdatesAutomatically,
  UpdateToolboxPluginsAutomatically,
  SendStatistics,
}

/** The settings locked at the moment, from every source that can lock them. */
interface LockedSettingsProvider {
  val lockedSettings: StateFlow<Collection<LockedSetting>>
}

/** One source of locked settings. */
interface LockedSettingsContributor {
  val lockedSettings: StateFlow<Collection<LockedSetting>>
}
