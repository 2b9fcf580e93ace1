/*
 * Composables for the provider selector menu: an app logo row, an icon-plus-label menu item, and
 * provider list entries. Each provider entry draws the provider's image tinted with the primary
 * text colour, or an avatar built from its name and id when it has no image. It then marks an
 * available update according to the ProviderUpdateNotification type: a progress ring around the
 * icon, a corner badge on the icon, or an inline icon after the name. The update flag comes from
 * the view state, or the caller can force it on.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")

/**
 * Edge length of the corner update badge in the IconBadge case; the progress branch offsets its
 * badge by half of this value.
 */
internal val DefaultBadgeSize = 0.75.unit

/**
 * Diameter of the progress ring passed to ProgressBadge as circleSize.
 */
private val ProgressBadgeSize = 1.unit

@Composable
private fun AppLogoImage() {
  HorizontalZebra(
    horizontalPadding = 1.5.unit,
    modifier = Modifier.padding(1.unit),
    verticalAlignment = Alignment.CenterVertically
  ) {
    AppLogoIcon()
  }
}

@Composable
private fun ProvidersMenuItem(text: String, icon: ImageKey, modifier: Modifier = Modifier) {
  HorizontalZebra(
    horizontalPadding = 1.unit,
    modifier = modifier
  ) {
    // The icon joins the text's baseline alignment so that both sit on one line.
    alignedByBaseline {
      ProvidersMenuItemIcon(imageKey = icon)
    }
    Text(text = text, modifier = Modifier.alignByBaseline())
  }
}

@Composable
internal fun RecentsMenuItem() {
  // Label is translated through the current LocalI18n before display.
  ProvidersMenuItem(
    text = LocalI18n.current.tr("Recents"),
    icon = GenericImageKeys.Running
  )
}

@Composable
private fun ProvidersListItemIcon(
  provider: ProviderSelectorViewState,
  imageSize: Dp = 2.unit
) {
  // Image is emitted inside let, so icon is non-null only when the provider supplied an image;
  // otherwise the branch below draws the avatar instead.
  val icon = provider.icon?.let {
    Image(
      data = it,
      contentDescription = null,
      modifier = Modifier.size(imageSize),
      colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
    )
  }

  if (icon != null) {
    icon
  }
  else {
    Avatar(
      userName = provider.name,
      userId = provider.id,
      imageSize = imageSize,
      shape = MaterialTheme.shapes.small,
    )
  }
}

@Composable
internal fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
  Icon(
    imageKey = GenericImageKeys.Update,
    contentDescription = null,
    modifier = modifier,
    tint = CrystalPalette.Blues.primaryAccent.current,
  )
}

@Composable
internal fun ProvidersListItem(
  provider: ProviderSelectorViewState,
  updateNotificationType: ProviderUpdateNotification,
  modifier: Modifier = Modifier,
  forceUpdateNotification: Boolean = false,
) {
  // forceUpdateNotification lets a caller show the update indicator even when the provider reports
  // no update.
  val updateAvailable = provider.updateAvailable || forceUpdateNotification

  HorizontalZebra(
    horizontalPadding = 1.unit,
    modifier = modifier
  ) {
    alignedByBaseline {
      ProvidersListItemContent(updateAvailable, updateNotificationType, provider)
    }
    // Only InlineIcon places the indicator after the name; every other notification type leaves
    // the text plain and decorates the leading icon instead.
    if (updateAvailable && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
      MenuItemTextWithIcon(
        text = provider.name,
        modifier = Modifier.alignByBaseline(),
      ) { UpdateInlineIcon() }
    }
    else {
      Text(text = provider.name, modifier = Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun ProvidersListItemContent(
  updateAvailable: Boolean,
  updateNotificationType: ProviderUpdateNotification,
  provider: ProviderSelectorViewState,
) {
  // A progress ring replaces the plain icon only when an update is available and the type is one
  // of the two progress badge variants.
  val isProgressDisplayed = updateAvailable &&
                            (updateNotificationType == ProviderUpdateNotification.ProgressBadge ||
                             updateNotificationType == ProviderUpdateNotification.LaunchingProgressBadge)

  if (isProgressDisplayed) {
    // LaunchingProgressBadge passes null rather than a fraction; ProgressBadge decides how to draw
    // that.
    val fracCompletion = if (updateNotificationType == ProviderUpdateNotification.LaunchingProgressBadge) {
      null
    }
    else {
      // Completed share of the countdown: with 3 days left out of maxProgressDays = 10, the
      // fraction is 1 - 0.3 = 0.7.
      1 - (provider.daysLeftForCurrentProgress().toFloat() / provider.maxProgressDays)
    }

    ProgressBadge(
      imageBadge = {
        ProvidersListItemIcon(provider)
        if (!updateAvailable) {
          ProviderListItemUpdateIcon(
            modifier = Modifier
              .align(Alignment.BottomEnd)
              .offset(DefaultBadgeSize / 2, DefaultBadgeSize / 2)
          )
        }
      },
      circleSize = ProgressBadgeSize,
      circleThickness = 0.25.unit,
      style = ProgressIndicatorStyle(color = { CrystalPalette.Blues.primaryAccent.current }),
      fracCompletion = fracCompletion,
    )
  }
  else {
    // Without a progress ring, the icon sits in a Box so that the update badge can be aligned to
    // its bottom-end corner.
    Box {
      ProvidersListItemIcon(provider)
      if (updateAvailable && (updateNotificationType == ProviderUpdateNotification.IconBadge)) {
        ProviderListItemUpdateIcon(
          modifier = Modifier
            .align(Alignment.BottomEnd)
            .size(DefaultBadgeSize)
        )
      }
    }
  }
}
