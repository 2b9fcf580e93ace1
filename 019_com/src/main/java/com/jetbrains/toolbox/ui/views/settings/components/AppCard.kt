package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.datetime.toJavaInstant
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

/**
 * Displays the Toolbox app card: the app title, the current version with its build date as a tooltip,
 * controls that fade in while the card is hovered, a button to show the log files and, when an update
 * is available, a link to its "what's new" notes.
 *
 * @param state the [AppVersionState] holding the current version information.
 * @param updates the self-update state used to decide whether the "what's new" link is shown.
 * @param padding the padding applied to the card.
 * @param onShowLogFilesClick called when the user clicks the "Show log files" button.
 */
@Composable
fun AppCard(
    state: AppVersionState,
    updates: SelfUpdateViewState,
    padding: PaddingValues = PaddingValues(),
    onShowLogFilesClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Remembered so the hover flag survives recomposition; it starts false, so the hover controls
    // stay hidden until the pointer first enters the card.
    var hoverState by remember { mutableStateOf(false) }
    // Shared by the title and the version text so both carry the same marker; for example, version
    // "2.1" in an EAP build shows as "2.1 EAP".
    val eapSuffix = if (Build.isEAP()) " EAP" else ""
    Card(
        title = { Text("Toolbox App$eapSuffix") },
        modifier = Modifier.hoverable(
            { hoverState = true },
            { hoverState = false },
        ),
        subtitle = {
            Row(
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The build date is shown as the tooltip of the version text
                TooltipArea(
                    DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
                        .format(state.buildDate.toJavaInstant().atZone(ZoneId.systemDefault()))
                ) {
                    Text(state.version + eapSuffix)
                }

                Spacer(Modifier.width(0.5.unit))
                // The copy button's visibility follows hoverState, which the card's hoverable
                // modifier sets on pointer enter and clears on exit.
                FastFadeInOut(hoverState) {
                    // Copies the bare version, without the EAP suffix shown next to it.
                    CopyToClipboardButton(state.version)
                }
            }
        },
        padding = padding,
        content = { },
        actions = {
            Button(text = i18n.tr("Show log files"), onClick = onShowLogFilesClick)
        },
        whatsNew = if (updates.updateAvailable && updates.whatsNew != null) {
            {
                // Built only when an update is available and has notes; otherwise whatsNew is
                // null.
                WhatsNewInAppLink(updates)
            }
        } else null,
    )
}
