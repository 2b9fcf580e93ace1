/*
 * Maps a navigation screen to the sidebar category shown for it, made of a name and an icon. Tool
 * screens and the recents screen get fixed translated categories, gateway screens take their
 * provider's name and icon, and rhizome-backed screens take them from their sidebar item entity.
 * Any other screen, or a lookup that finds nothing, yields null.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity

internal class DefaultScreenCategoryProvider(
  private val devenvManager: DevEnvironmentManager,
) : ScreenCategoryProvider {
  override fun resolve(screen: Screen): ScreenCategory? {
    // The tests are checked in order and the first match picks the category; Main and Recents are
    // matched by equality, the others by type.
    return when {
      screen == Screen.Main ||
      screen is Screen.InstalledToolMeta ||
      screen is Screen.NewToolVersions ||
      screen is Screen.ProposeInstall -> ScreenCategory(
        name = trl("Tools"),
        icon = GenericImageKeys.Local.uiImage,
      )

      screen == Screen.Recents -> ScreenCategory(
        name = trl("Projects"),
        icon = GenericImageKeys.Running.uiImage,
      )

      screen is Screen.GatewayProvider -> getCategoryForGateway(screen.providerId)
      screen is Screen.GatewayEnvironment -> getCategoryForGateway(screen.providerId)
      screen is Screen.GatewayUiPage -> getCategoryForGateway(screen.providerId)

      screen is Screen.RhizomeBacked -> run {
        // A screen whose sidebar item is not found gets no category.
        val item = SidebarItemEntity.find(screen.id) ?: return null
        ScreenCategory(
          name = item.text.notr(),
          icon = item.iconSource,
        )
      }
      else -> {
        null
      }
    }
  }

  private fun getCategoryForGateway(providerId: DevEnvironmentProviderId): ScreenCategory? {
    // Reads the current provider list, so an id not in it yields no category.
    val provider = devenvManager.providers.value.find { it.id == providerId } ?: return null
    val icon = provider.icon
    // A provider without an icon gives a category whose icon is null.
    return ScreenCategory(
      name = provider.name.notr(),
      icon = icon?.let { it.uiImage },
    )
  }
}
