/*
 * Renders a tool card's restart button and its progress caption, and offers a helper that turns
 * true once a delay has passed. The button takes its callback from the pending restart reason and
 * is not drawn when that callback is absent.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Button

// ---------------------------------------------------------------------------
// Restart button
// ---------------------------------------------------------------------------

@Composable
private fun PendingRestartButton(
    pendingRestart: PendingToolRestartEntity?,
    restartRequest: ToolRestartRequestEntity?,
    onRestart: (() -> Unit)?,
    onContinueUpdate: (() -> Unit)?
) {
    val i18n = LocalI18n.current
    val kind = pendingRestart?.reason?.kind
    val isContinueUpdate = kind == PendingToolRestartEntity.Reason.continueUpdate.kind
    // A continue-update reason sends the click to onContinueUpdate; any other reason, including a
    // null pending restart, uses onRestart, and a null choice draws nothing.
    val action: (() -> Unit)? = if (isContinueUpdate) onContinueUpdate else onRestart
    if (action == null) return

    // An error on the restart request wins over the reason's description; with neither, the label
    // falls back to "Restart".
    val contextualTitle = restartRequest?.error?.description?.localize(i18n)
        ?: pendingRestart?.reason?.description?.localize(i18n)
    // Enabled while continuing an update, when no restart request exists, or once that request
    // carries an error.
    Button(
        text = contextualTitle ?: i18n.tr("Restart"),
        enabled = isContinueUpdate || restartRequest == null || restartRequest.error != null,
        onClick = action
    )
}

@Composable
private fun delayElapsed(delay: kotlin.time.Duration): Boolean {
    // Reports false until the duration passes, then true; a changed duration relaunches the wait.
    val elapsed by androidx.compose.runtime.produceState(initialValue = false, key1 = delay) {
        delay(delay)
        value = true
    }
    return elapsed
}

@Composable
private fun ToolCardProgress(
    progress: ToolProgressEntity,
    showProgress: Boolean = true,
    onCancel: (() -> Unit)? = null
) {
    val i18n = LocalI18n.current
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the caption fill the width the cancel link leaves.
        androidx.compose.foundation.layout.Box(modifier = Modifier.weight(1f)) {
            ToolCardCaption(text = progress.title.localize(i18n))
        }
        if (onCancel != null) {
            org.jetbrains.crystal.Link(text = i18n.tr("Cancel"), onClick = onCancel)
        }
    }
    // The bar sits outside the row, so the caller's layout decides where it goes.
    if (showProgress) GridToolCardProgress(progress.value)
}
