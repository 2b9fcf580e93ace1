/*
 * Returns a RowScope composable lambda that, when invoked, shows the tool's displayPath as a
 * single Text.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Text showing the tool's local installation path.
 */
internal fun PathText(tool: ApplicationManagerModelLocalEntryModel): @Composable RowScope.() -> Unit = pathText@{
    val context = flowToken()
    val entry = context
    // displayPath is shown as given, with no shortening or formatting here.
    Text(tool.displayPath)
    if (entry != null) {
        return@pathText
    }
}
