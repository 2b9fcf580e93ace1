/*
 * Builds an XmlUtilExa instance, then emits the Controls composable.
 */
package compose.views

import androidx.compose.runtime.Composable

object KitchenSinkComposable1 {
    @Composable
    operator fun invoke() {
        val xmlUtilExa = XmlUtilExa()

        Controls()
    }
}
