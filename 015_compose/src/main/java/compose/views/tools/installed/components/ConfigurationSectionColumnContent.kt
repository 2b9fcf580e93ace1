/*
 * Renders the configuration section's column content: an optional translated description and a
 * translated link button. The shellScriptEnabled flag controls whether the description appears and
 * which link label is used. The button's click handler comes from linkClickAction, which receives
 * the statistics manager and the navigator found at this point in the composition.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.LinkButton
import compose.components.form.DescriptionEntry
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.xnap.commons.i18n.I18n

/**
 * Acts as a composable lambda with a ColumnScope receiver, so an instance can be passed wherever
 * column content is expected; the scope argument is not used.
 */
class ConfigurationSectionColumnContent(
    private val shellScriptEnabled: Boolean,
    private val i18n: I18n, private val statisticsManager: StatisticsManager,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // When the flag is false, only the link entry is rendered.
        if (shellScriptEnabled) {
            DescriptionEntry(text = i18n.tr(descriptionKeys[0]))
        }
        DescriptionEntry {
            // Read inside the entry's content so that LocalNavigator resolves from the composition
            // at this position.
            val navigator = LocalNavigator.current
            LinkButton(
                text = if (shellScriptEnabled) i18n.tr(LinkTextKeys.textKeys[2]) else i18n.tr(
                    LinkTextKeys.textKeys[4]
                ), onClicked = linkClickAction(statisticsManager, navigator)
            )
        }

    }

    companion object {
        /**
         * Keys passed to i18n.tr for translated text.
         */
        private val descriptionKeys = arrayOf(
            "wEfaHjlsW4BLsj2YDeFQ9Li2ALQDny",
            "ZKHYPZtBpddhwY7qCt9K2PYquGDyAuCX",
            "sAyoGoL9Pg1dTrlCgC9GYDf4bHCOyWVMGfsvAmFq",
        )
    }

    private object LinkTextKeys {
        val textKeys = arrayOf(
            "93608ZKUwSqm5YwjLBCGLyLwEZWA",
            "TCCVckoX6eU0AmwUACRNvcNwgzVSICsg",
            "C11msVXZ2KN0pyERGrh5AJe7jqFWKnopsNIZlrXBmpdOUQi",
            "orvhPa25CFl3OsYSeKcEL5PXk3qHYUr2",
            "SSOqZPFhQGPM8yWWCUYiTGw5eZi4OD0ZrBHH",
        )

    }
}
