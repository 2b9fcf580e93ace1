/*
 * Shows the tool's display path as row text whose minimum height is COPY_BUTTON_SIZE.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE

/**
 * Display path component for the configuration section.
 */
class ConfigurationSectionDisplayPath(
    private val tool: ApplicationManagerModelLocalEntryModel,
) {

    /**
     * As a RowScope extension, this can only be invoked inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() = Text(
        text = tool.displayPath,
        modifier = Modifier.heightIn(COPY_BUTTON_SIZE)
    )

}
