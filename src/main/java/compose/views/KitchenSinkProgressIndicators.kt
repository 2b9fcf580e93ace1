/*
 * Shows ten progress indicators at rising fractions, then one with no value.
 */
package compose.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.HorizontalZebraScope
import jewel.ProgressIndicator

val KitchenSinkProgressIndicators: @Composable HorizontalZebraScope.() -> Unit = {
    for (i in 1..10) {
        // Float division gives 0.1 through 1.0; with integer division every value but the last
        // would be 0.
        ProgressIndicator(i / 10.0f)
    }
    ProgressIndicator()
}
