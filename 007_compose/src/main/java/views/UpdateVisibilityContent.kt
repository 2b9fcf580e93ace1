/*
 * Supplies the body of an animated-visibility block. It wraps the update panel in the crystal
 * theme and passes it the translations, a click handler built from the update manager and optional
 * self-update info.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme
import org.xnap.commons.i18n.I18n

internal class UpdateVisibilityContent(
    private val updateManager: UpdateManager,
    private val i18n: I18n,
    private val selfUpdates: UpdateInfo?
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        JewelTheme(true) {
            UpdateContent(i18n, onClick(updateManager), selfUpdates)
        }
    }
}
