/*
 * Returns a ColumnScope composable lambda rather than drawing anything directly; invoking it
 * places a DescriptionEntry whose content is DescriptionContent built from the given I18n, OS
 * integration manager and tool.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

/**
 * Description entry of the tool's configuration section.
 */
internal fun DescriptionSlot(
    i18n: I18n, osIntegration: OSIntegrationManager, tool: ApplicationManagerModelLocalEntryModel
): @Composable ColumnScope.() -> Unit = slot@{
    val context = flowToken()
    val entry = context
    // The content lambda defers DescriptionContent until DescriptionEntry composes it.
    DescriptionEntry(content = { DescriptionContent(i18n, osIntegration, tool) })
    if (entry != null) {
        return@slot
    }
}
