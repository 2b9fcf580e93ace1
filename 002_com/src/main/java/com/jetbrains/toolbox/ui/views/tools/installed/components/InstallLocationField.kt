/*
 * Renders the settings row that shows where an installed tool lives, using the shared Field layout
 * with a label, a copy action, optional details and the path text. The shown text comes from
 * displayPath, while copying and opening use fullPath, so the two can differ. Translations, OS
 * integration and layout direction are read once at the top and reused by the slot lambdas.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstallLocationField(installLocation: InstalledToolSettingsViewState.InstallLocation) {
  val i18n = LocalI18n.current
  val osIntegration = LocalOsIntegration.current
  val layoutDirection = LocalLayoutDirection.current
  // Top padding is set to zero; the other sides come from the ambient field paddings, resolved for
  // the current layout direction.
  Field(
    fieldPadding = PaddingValues(
      start = GatewayAwareFieldPaddings.current.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = GatewayAwareFieldPaddings.current.calculateStartPadding(layoutDirection),
      bottom = GatewayAwareFieldPaddings.current.calculateBottomPadding(),
    ),
    label = { Label(i18n.tr("Install location")) },
    actions = {
      CopyToClipboardButton(installLocation.fullPath, i18n.tr("Copy path to clipboard"))
    },
    details = {
      if (installLocation.displayShowButton) {
        // Appears only when the view state sets displayShowButton; it converts fullPath to an okio
        // Path and opens it through the OS integration.
        LinkButton(i18n.tr("Show…")) {
          osIntegration.openPath(installLocation.fullPath.toPath())
        }
      }

      installLocation.errorMessage?.let {
        // Drawn only when errorMessage is non-null, and any links inside it open through the OS
        // integration.
        TaggedText(
          text = it,
          textColor = WARNING_TEXT_COLOR.current,
          openLink = osIntegration::openUrl,
        )
      }
    }
  ) {
    // breakable lets the path wrap at the platform's separator character, and the minimum height
    // matches the copy button size so short paths keep the row at that height.
    Text(
      text = installLocation.displayPath.breakable(File.separatorChar),
      modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
    )
  }
}
