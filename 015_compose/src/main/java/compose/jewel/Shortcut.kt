/*
 * Registers the hotkey and each of its aliases as shortcuts running the same action, then returns
 * a modifier with a rich tooltip showing an optional label beside the hotkey text.
 */
package compose.jewel

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.DisposableShortcutSubscription

@Composable
fun Modifier.shortcut(
    hotkey: Hotkey,
    tooltip: String? = null,
    action: () -> Unit,
): Modifier {
    DisposableShortcutSubscription(Unit) {
        // The loop variable shadows the parameter: the list holds the primary hotkey first, then
        // its aliases.
        for (hotkey in listOf(hotkey) + hotkey.aliases) {
            addShortcut(hotkey, true, action)
        }
    }
    return tooltip {
        RichTooltip {
            Row(verticalAlignment = Alignment.Top) {
                // With a null tooltip only the hotkey text appears.
                if (tooltip != null) {
                    Text(
                        text = tooltip,
                        modifier = Modifier.alignByBaseline().padding(end = 1.unit),
                    )
                }
                // This is the outer hotkey parameter, not an alias.
                SecondaryText(
                    text = hotkey.toString(),
                    modifier = Modifier.alignByBaseline(),
                )
            }
        }
    }
}
