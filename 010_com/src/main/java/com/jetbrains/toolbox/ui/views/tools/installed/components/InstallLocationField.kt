/*
 * Shows an installed tool's install location as a form field, built only from the given view
 * state. The field has a label, the wrapping display path, a copy button for the full path, and an
 * optional Show link and warning below.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TaggedText

/**
 * Must be composed where LocalI18n and LocalOsIntegration are provided.
 */
@Composable
fun InstallLocationField(
    installLocation: InstalledToolSettingsViewState.InstallLocation
) {
    val i18n = LocalI18n.current
    // Used both by the Show link, which opens fullPath as an okio Path, and by tag clicks in the
    // warning text.
    val osIntegration: OSIntegrationManager = LocalOsIntegration.current
    // Copying uses fullPath, not displayPath. The text breaks at File.separatorChar and is at
    // least COPY_BUTTON_SIZE tall, so long paths wrap beside the button.
    Field(
        label = {
            Label(i18n.tr("Install location"))
        },
        errorText = {
            if (installLocation.displayShowButton) {
                // The link and the warning are each optional, so either can appear alone.
                LinkButton(
                    text = i18n.tr("Show…"),
                    onClick = { osIntegration.openPath(installLocation.fullPath.toPath()) },
                )
            }
            installLocation.errorMessage?.let { errorMessage ->
                TaggedText(
                    text = errorMessage,
                    color = WARNING_TEXT_COLOR.current,
                    onTagClick = { osIntegration.onTagClick(it) },
                )
            }
        },
        copyButton = {
            CopyToClipboardButton(
                text = installLocation.fullPath,
                tooltip = i18n.tr("Copy path to clipboard"),
            )
        },
        content = {
            Text(
                text = breakable(installLocation.displayPath, File.separatorChar),
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
            )
        }
    )
}
