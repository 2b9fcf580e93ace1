/*
 * Renders the install-location row of an installed tool's settings as a form field with a label, a
 * copy button, a "Show…" link and the path text as its value. The copy button and both open
 * actions use `fullPath`, while the visible text uses `displayPath`, so the two may differ. An
 * optional error message is drawn in the warning colour under the link.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState
import java.io.File
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TaggedText

@Composable
fun InstallLocationField(installLocation: InstalledToolSettingsViewState.InstallLocation) {
    // Translator and OS bridge are read from composition locals on each recomposition; every
    // user-facing string goes through `i18n.tr`.
    val i18n = LocalI18n.current
    val osIntegration = LocalOsIntegration.current

    // The first two positional slots are passed null; the label and the copy button fill the third
    // and fourth.
    Field(
        null, null,
        { Label(i18n.tr("Install location")) },
        { CopyToClipboardButton(installLocation.fullPath, i18n.tr("Copy path to clipboard")) },
        actions = {
            LinkButton(i18n.tr("Show…"), { osIntegration.openPath(installLocation.fullPath) })
            installLocation.errorMessage?.also { message ->
                TaggedText(
                    message,
                    color = WARNING_TEXT_COLOR.current,
                    tags = {
                        Span("show") {
                            // A `show` tag inside the error message becomes a clickable span that
                            // does the same as the "Show…" link.
                            osIntegration.openPath(installLocation.fullPath)
                        }
                    }
                )
            }
        },
        value = {
            Text(
                installLocation.displayPath.breakable(File.separatorChar),
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
            )
        }
    )
}
