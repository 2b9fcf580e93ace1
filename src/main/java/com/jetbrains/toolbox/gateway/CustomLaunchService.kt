package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.RemoteProject

/**
 * Launchers that stand in for the IDE on some environments: a remote project there is opened
 * through its provider's launcher.
 */
interface CustomLaunchService {
  /** A launcher, shown by its name and icon. */
  interface Provider {
    val name: String
    val icon: ImageId?
  }

  fun addProvider(environmentId: String, provider: Provider)

  fun removeProvider(environmentId: String)

  fun getProvider(environmentId: RemoteProject.EnvironmentId): Provider?
}
