/*
 * Builds the license footer: a consent checkbox above a primary install button and a cancel
 * button. Install stays disabled until the box is ticked, and every label goes through the current
 * translator.
 */
@file:JvmName("LicenseAgreementViewKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun LicenseAgreementFooter(toolName: String, onAcceptClick: () -> Unit, onCancelClick: () -> Unit) {

    SpacedColumn(gap = 2.unit) {

        val i18n = LocalI18n.current

        // Consent starts unchecked and lives only in this composition, so it goes back to false
        // whenever the footer leaves and re-enters composition.
        var agree by remember { mutableStateOf(false) }

        Checkbox(i18n.tr("I have read and agree with these terms and conditions"), checked = agree, onCheckedChange = { agree = it })

        SpacedRow(gap = 1.unit) {
            // Enabled only while agree is true, so onAcceptClick cannot fire before the user ticks
            // the checkbox.
            Button(enabled = agree, primary = true, onClick = onAcceptClick) {
                // The pair binds the toolName argument to the {{toolName}} placeholder in the
                // translated label.
                Text(i18n.tr("Install {{toolName}}", "toolName" to toolName))
            }
            Button(onClick = onCancelClick) {
                Text(i18n.tr("Cancel"))
            }
        }
    }
}
