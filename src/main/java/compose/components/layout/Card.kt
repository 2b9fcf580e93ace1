/*
 * Lays out a card with an optional fixed-size icon on the left, then a column holding the name, an
 * optional action at its end and the description below it. An optional links row sits underneath
 * everything. The string overload shows the description as SecondaryText and delegates to the
 * composable overload.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.jetbrains.crystal.SecondaryText

import org.jetbrains.crystal.geometry.unit

/**
 * Side of the square icon box; together with ICON_END_INDENT it also sets the start indent of the
 * links row.
 */
val CARD_ICON_SIZE = 6.unit
private val ICON_END_INDENT = 2.unit
private val ACTION_START_INDENT = 1.unit

/**
 * Renders a card with a name, a short description, link(s) subgroup and optional icon and action.
 */
@Composable
fun Card(
    name: String,
    description: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    links: (@Composable () -> Unit)? = null
) =
    Card(name, { SecondaryText(description) }, modifier, icon, action, links)

/**
 * Renders a card with a name, a short description composable, link(s) subgroup and optional icon and action.
 */
@Composable
fun Card(
    name: String,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    links: (@Composable () -> Unit)? = null
) {
    Column(modifier) {
        Row {
            // The icon box is forced to a CARD_ICON_SIZE square, whatever the icon's own size.
            icon?.let {
                Row(
                    modifier = Modifier
                        .padding(end = ICON_END_INDENT)
                        .size(CARD_ICON_SIZE)
                ) {
                    it()
                }
            }

            Column {
                Row {
                    // Weight 1 lets the name take all free width, so the action sits at the row's
                    // end; the 3-unit minimum height holds even for a short name.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 3.unit)
                    ) {
                        Text(
                            text = name,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 1.dp)
                        )
                    }
                    action?.let {
                        Row(modifier = Modifier.padding(start = ACTION_START_INDENT)) {
                            it()
                        }
                    }
                }
                Row(modifier = Modifier.padding(top = 0.5.unit)) {
                    description()
                }
            }
        }

        links?.let {
            // With an icon, the links start at CARD_ICON_SIZE plus ICON_END_INDENT, 6 plus 2 so 8
            // units, which lines them up under the name; without one they start at 0.
            Row(
                modifier = Modifier.padding(
                    start = when (icon) {
                        null -> 0.unit
                        else -> CARD_ICON_SIZE + ICON_END_INDENT
                    },
                    top = 0.75.unit
                )
            ) {
                links()
            }
        }
    }
}
