package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit

/**
 * Only the horizontal insets of DefaultItemContentPadding are kept, and vertical padding is zero.
 * The start and end values are resolved once in left-to-right terms, because no layout direction
 * is available at top level.
 */
val DefaultCardContentPadding = PaddingValues(
  start = DefaultItemContentPadding.calculateStartPadding(LayoutDirection.Ltr),
  top = 0.unit,
  end = DefaultItemContentPadding.calculateEndPadding(LayoutDirection.Ltr),
  bottom = 0.unit,
)

/**
 * Used to describe a card element.
 *
 * @param name the main name, shown as text
 * @param description the item description, shown as text
 * @param modifier the modifier to change the appearance / behaviour of the composable
 * @param contentPadding the padding to apply to the name/description/links columns
 * @param icon a (optional) leading icon
 * @param action a (optional) trailing action
 * @param links an optional section to add textlinks, e.g. for documentation, history, bug reports,
 *   license…
 */
@Composable
fun Card(
  name: String,
  description: String,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultCardContentPadding,
  icon: (@Composable () -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  links: (@Composable ColumnScope.() -> Unit)? = null
) = Card(
  name = { Text(text = name) },
  description = { Text(text = description) },
  modifier = modifier,
  contentPadding = contentPadding,
  icon = icon,
  action = action,
  links = links
)

/**
 * Used to describe a card element.
 *
 * @param name the main name, can be any [Composable]
 * @param description the item description, can be any [Composable]
 * @param modifier the modifier to change the appearance / behaviour of the composable
 * @param contentPadding the padding to apply to the name/description/links columns
 * @param icon a (optional) leading icon
 * @param action a (optional) trailing action
 * @param links an optional section to add textlinks, e.g. for documentation, history, bug reports,
 *   license…
 */
@Composable
fun Card(
  name: @Composable RowScope.() -> Unit,
  description: @Composable  RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultCardContentPadding,
  icon: (@Composable () -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  links: (@Composable ColumnScope.() -> Unit)? = null
) {
  // Every card uses the large item size. Callers can change only padding, icon, action and links.
  Item(
    size = ItemSize.L,
    name = {
      CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body1.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium)
      ) {
        // The suppression covers only the 1.dp top offset of the name column.
        @Suppress("MagicNumber")
        Column(Modifier.padding(top = 1.dp)) {
          // This matches the 1.unit start padding of the description column, so the name and
          // description line up.
          Row(Modifier.padding(start = 1.unit)) {
            name()
          }
        }
      }
    },
    description = {
      Column(Modifier.padding(start = 1.unit, top = 0.5.unit)) {
        // The description lambda has a RowScope receiver, so it needs a Row to run in.
        Row {
          description()
        }
        // The spacer is added only when links exist, so a card without links has no gap below the
        // description.
        if (links != null) {
          Spacer(Modifier.height(1.5.unit))
          links()
        }
      }
    },
    modifier = modifier,
    contentPadding = contentPadding,
    icon = icon?.let { { Resizer(it, icon) } },
    action = action
  )
}
