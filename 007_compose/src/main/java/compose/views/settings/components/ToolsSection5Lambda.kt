/*
 * Supplies column content for a settings section: on each recomposition it reads the disk usage
 * state and, when old builds hold any bytes, adds a padded description entry whose row content is
 * ToolsSection5Lambda1.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.DiskUsage

import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

// Entry is shown only while old builds still take up disk space
internal class ToolsSection5Lambda(
    private val diskUsage: State<DiskUsage>,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager
) : @Composable (ColumnScope.() -> Unit) {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading diskUsage.value inside invoke subscribes this scope to the state, so the entry
        // appears or disappears when the byte count changes.
        if (diskUsage.value.oldBuildsBytes > 0L) {
            compose.components.form.DescriptionEntry(
                padding = PaddingValues(top = 0.5.unit),
                content = ToolsSection5Lambda1(i18n, applicationManager, diskUsage)
            )
        }
    }
}
