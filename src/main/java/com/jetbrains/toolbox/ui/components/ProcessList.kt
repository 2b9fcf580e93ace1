/*
 * Renders a list of running processes, each as a line with an optional name followed by its PID,
 * and truncates the list according to the collapsed flag. When entries are hidden, it adds a final
 * line with the number left over. In the collapsed state that line is a link that invokes
 * onExpand; in the expanded state it is plain text. The caller owns the collapsed state and must
 * flip it from onExpand for the list to grow.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ProcessList(
    processes: List<UninstallResult.Running.Process>,
    collapsed: Boolean,
    onExpand: () -> Unit,
) {
    val i18n = LocalI18n.current

    val count = processes.size
    // Collapsed lists show every entry up to 5, otherwise 3; expanded lists show up to 11,
    // otherwise 10. The overflow line therefore never reports fewer than 3 or 2 hidden entries, so
    // 6 collapsed entries give 3 shown and "See 3 more processes".
    val maxToShow = if (collapsed) {
        if (count <= 5) {
            count
        } else {
            3
        }
    } else {
        if (count <= 11) {
            count
        } else {
            10
        }
    }
    Column {
        // The names and PIDs sit inside the selection container so they can be selected, while the
        // overflow line below stays outside it.
        SelectionContainer {
            Column {

                processes.take(maxToShow).forEach { process ->
                    val displayText = buildAnnotatedString {
                        // When the name is null, only the PID is shown, with no leading space.
                        process.name?.let {
                            withStyle(SpanStyle(color = CrystalPalette.General.secondaryText.current)) {
                                append(it)
                                append(" ")
                            }
                        }
                        withStyle(SpanStyle(color = CrystalPalette.General.tertiaryText.current)) {
                            append(
                                i18n.tr("PID: {{processId}}", "processId" to "${process.pid.value}")
                            )
                        }
                    }
                    Text(text = displayText)
                }
            }
        }
        if (maxToShow < count) {
            val remaining = count - maxToShow
            // Only the collapsed view offers a link, because the expanded view has no further
            // state to expand into.
            if (collapsed) {
                Spacer(Modifier.height(1.5.unit))
                Link(
                    i18n.trn("See {{count}} more process", "See {{count}} more processes", remaining, "count" to "$remaining"),
                    onClick = onExpand
                )
            } else {
                Text(
                    i18n.trn("{{count}} more process", "{{count}} more processes", remaining, "count" to "$remaining"),
                    color = CrystalPalette.General.secondaryText.current
                )
            }
        }

    }
}
