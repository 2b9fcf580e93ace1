/*
 * Shows a tool's install location inside a form Field. The field body shows the display path, and
 * a trailing button copies the full path. Below them come an optional link that opens the full
 * path through OS integration and an optional error message drawn in the yellow status color.
 * Copying and opening use fullPath, while only the visible text uses displayPath.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Field showing the install location of a tool, with a button copying the path,
 * an optional "Show…" link and an optional error message.
 *
 * @param label label.
 */
@Composable
fun InstallLocationField(
    installLocation: InstalledToolSettingsViewState.InstallLocation,
    paddings: PaddingValues? = DefaultFieldPaddings,
    label: (@Composable RowScope.() -> Unit)? = null,
) {
    // The translator, OS integration and URI handler are read once here at the top of the
    // composable, because the lambdas below capture them.
    val i18n = LocalI18n.current
    val osIntegration = LocalOsIntegration.current
    val uriHandler = LocalUriHandler.current

    // A null paddings argument falls back to DefaultFieldPaddings, so passing null behaves the
    // same as leaving the argument out.
    Field(
        paddings = paddings ?: DefaultFieldPaddings,
        label = label,
        trailingAction = {
            CopyToClipboardButton(
                textToCopy = installLocation.fullPath,
                contentDescription = i18n.tr("Copy path to clipboard"),
            )
        },
        input = {
            Text(
                text = installLocation.displayPath.breakable(File.separatorChar),
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
            )
        },
        description = {
            if (installLocation.displayShowButton) {
                // The remember keys make the click lambda be rebuilt only when the OS integration
                // or the install location changes. The fullPath string is turned into an okio Path
                // only when the link is clicked.
                Link(
                    text = i18n.tr("Show…"),
                    onClick = remember(osIntegration, installLocation) {
                        { osIntegration.openPath(installLocation.fullPath.toPath()) }
                    },
                )
            }
            installLocation.errorMessage?.let { errorMessage ->
                CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.Statuses.yellowText.current)) {
                    // The surrounding provider recolors only this text. Remembering the
                    // uriHandler::openUri reference keeps the onLinkClick callback the same across
                    // recompositions.
                    TaggedText(
                        text = errorMessage,
                        onLinkClick = remember(uriHandler) { uriHandler::openUri },
                    )
                }
            }
        }
    )
}
