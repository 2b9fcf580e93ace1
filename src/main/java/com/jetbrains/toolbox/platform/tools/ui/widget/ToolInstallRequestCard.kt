package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.layout.Badge

/**
 * Card shown while a tool install request is in progress: a status row with an optional
 * cancel action, followed by a progress bar.
 */
@Composable
fun ToolInstallRequestCard(
    entity: ToolInstallRequestEntity,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null
) {
    val toolInfo = entity.toolInfo
    val progress = entity.progress
    val statusText = progress.title
    // The cancel action is passed only while the progress reports it can be cancelled; otherwise
    // null is passed, even if the caller gave an onCancel.
    val isCancelable = progress.isCancellable
    val i18n = LocalI18n.current
    ToolCardScaffold(
        toolInfo = toolInfo,
        badge = Badge.Progress,
        modifier = modifier,
        iconEnabled = false,
    ) {
        ToolCardStatusRow(
            text = statusText.localize(i18n),
            onCancel = if (isCancelable) onCancel else null,
        )

        // The bar is driven by the same progress object as the status label, so both reflect one
        // state.
        ToolCardProgressBar(progress.value)
    }
}
