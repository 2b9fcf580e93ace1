/*
 * Renders one license as a clickable card in a Compose UI. The composable reads the license info
 * from the view entity and renders nothing when there is no license ID. It shows a localized
 * "Valid through" line unless the expiry is in the distant future. A click opens the subscription
 * screen when a subscription ID exists, otherwise the available-tool screen when a tool ID exists.
 * The icon is the entity's image when it is an ImageId or ImageResource, and otherwise an avatar
 * named after the title.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trld
import com.jetbrains.toolbox.i18n.trllc
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isDistantFuture
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Converts the instant to a calendar date in the system's default time zone. Distant-future
 * instants return null, so an open-ended license shows no date at all.
 */
private fun Instant.toLocalizableDateOrNull(): LocalizableString? {
    return if (isDistantFuture) {
        null
    } else {
        trld(toLocalDateTime(TimeZone.currentSystemDefault()).date)
    }
}

@Composable
fun JBLicenseCard(entity: LicenseInfoViewEntity) {
    val info: LicenseInfo = entity.info.info

    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current

    // Returning here emits no UI for a license without an ID, because the ID is needed as the
    // shown text, the copied value and the avatar seed.
    val licenseId = info.licenseId ?: return
    // The date is substituted into the "Valid through: {{date}}" template. If the conversion
    // returns null, validUntil stays null and the description skips the validity line.
    val validUntil: LocalizableString? = info.validUntil.toLocalizableDateOrNull()?.let {
        trllc(
            "License validity shown in description",
            "Valid through: {{date}}",
            "date" to it
        )
    }

    // The title is localized once and reused for the heading, the avatar name and the copy
    // button's content description.
    val title = info.displayName.localize(i18n)
    val subscriptionId = entity.subscriptionId
    val toolId = entity.toolId
    // The subscription ID takes precedence over the tool ID in the click handler. When both are
    // null, clicking does nothing.
    LargeItem(
        title = { Text(title) },
        onClick = {
            if (subscriptionId != null) {
                // Open subscription details in the UI
                navigator.navigate(Screen.Subscription(subscriptionId))
            } else if (toolId != null) {
                // Open available tool details in the UI
                navigator.navigate(Screen.NewAvailableTool(null, toolId, ""))
            }
        },
        contentPadding = DefaultItemContentPadding,
        icon = {
            when (val icon = entity.image) {
                is ImageId -> Image(
                    image = icon.image
                )

                is ImageResource -> Image(
                    image = icon.image
                )

                else -> Avatar(
                    name = title,
                    seed = licenseId,
                    size = it
                )
            }
        },
        // The license ID row, then the validity line.
        description = {
            Row(
                modifier = Modifier.heightIn(COPY_BUTTON_SIZE),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row is at least COPY_BUTTON_SIZE tall and vertically centered, so the ID
                // text lines up with the copy button.
                SecondaryText(licenseId)
                Spacer(modifier = Modifier.width(0.5.unit))
                // Copies the raw license ID, not the title.
                CopyToClipboardButton(
                    textToCopy = licenseId,
                    contentDescription = "Copy the ID of license ${title} to clipboard",
                    tint = CrystalPalette.General.secondaryText.current
                )
            }
            if (validUntil != null) {
                // Rendered only when a finite expiry date exists, localized with the same i18n
                // instance as the title.
                Text(validUntil.localize(i18n))
            }
        }
    )
}
