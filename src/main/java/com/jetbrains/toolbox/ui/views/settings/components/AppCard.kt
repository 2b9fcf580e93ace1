/*
 * Renders a settings card with the app's name, build number and build date, plus extras that
 * appear only under certain conditions. A remembered hover flag is set and cleared by the card's
 * hoverable modifier, and it drives the fade of the copy-to-clipboard button. The log-files button
 * appears only when a click handler is passed. A what's-new footer link appears only when the
 * update state reports an available update whose whatsNew value is non-null.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.AppImages
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.toJavaInstant
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A null onShowLogFilesClick leaves the card's right section empty, and padding defaults to zero
 * insets before being passed on as contentPadding.
 */
@Composable
internal fun AppCard(
    state: AppVersionState,
    updates: SelfUpdateViewState,
    padding: PaddingValues? = PaddingValues(),
    onShowLogFilesClick: (() -> Unit)? = null
) {
    val i18n = LocalI18n.current
    // Kept across recompositions by remember, and it starts false, so the copy button stays hidden
    // until the pointer first enters the card.
    var hoverState by remember { mutableStateOf(false) }

    // The suffix is added to both the header title and the build number, so the two labels always
    // agree on whether the build is EAP.
    val eapSuffix = if (Build.isEAP) " EAP" else ""

    Card(
        headerContent = {
            Text(text = "Toolbox App" + eapSuffix)
        },
        subHeaderContent = {
            Row(
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Hovering the build number shows the build date as an abbreviated month, day,
                // year, 24-hour time and zone name, converted to the machine's default time zone.
                TooltipArea(
                    tooltip = { Text(DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
                        .format(state.buildDate.toJavaInstant().atZone(ZoneId.systemDefault()))) }
                ) {
                    SecondaryText(text = state.buildNumber + eapSuffix)
                }
                // Separates the build number from the copy button, which fades in beside it.
                HSpacer(0.5.unit)

                // The copy button is only shown while the card is hovered
                FastFadeInOut(hoverState) {
                    // Copies buildTextToCopy from the state, which is a separate field from the
                    // displayed buildNumber.
                    CopyToClipboardButton(
                        textToCopy = state.buildTextToCopy,
                        contentDescription = "Copy Toolbox App version to clipboard",
                        tint = CrystalPalette.General.secondaryText.current
                    )
                }
            }
        },
        modifier = Modifier.hoverable({ hoverState = true }, { hoverState = false }),
        contentPadding = padding,
        icon = { size -> Image(AppImages.appLogo, modifier = Modifier.size(size)) },
        rightSection = onShowLogFilesClick?.let {
            {
                // The label is translated through the current i18n, and the button calls the same
                // handler whose presence decided that this section exists.
                Button(text = i18n.tr("Show log files"), onClick = onShowLogFilesClick)
            }
        },
        footerLinks = if (updates.updateAvailable && updates.whatsNew != null)
            { -> WhatsNewInAppLink(updates) }
        else
            null
    )
}
