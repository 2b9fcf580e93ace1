package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.defaultTween

@Composable
internal fun ToolVersionTransition(
    installed: InstalledToolViewState.ToolVersionViewState,
    target: InstalledToolViewState.ToolUpdateVersionViewState?,
    showBuild: Boolean,
    onShowWhatsNew: () -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    accessibleDescription: String? = null
) {
    val showWhatsNewLink = target?.whatsNew != null
    // The build goes into the TaggedText markup, so it is escaped before use.
    val buildText = installed.build.toString().escapeTags()
    // Example: installed 1.2, target 1.3 with a what's-new entry and showBuild false gives "1.2 →
    // [link]whatsNew|1.3[/link]".
    val subtritle = buildString {
        append(toolVersionTransitionWithBuild(showBuild, installed.version, installed.build).escapeTags())
        when {
            target == null -> Unit
            // Same version with a new build: the arrow goes between the builds, e.g. "1.2 (100 →
            // 110)" when showBuild is false.
            target.version == installed.version ->
                append(" ($buildText → ${toolVersionTransitionLink(showWhatsNewLink, target.build.toString())})")
            else ->
                append(" → ${toolVersionTransitionLink(showWhatsNewLink, toolVersionTransitionWithBuild(showBuild, target.version, target.build))}")
        }
        if (suffix != null) append(" ${suffix.escapeTags()}")
    }
    TaggedText(
        text = subtritle,
        modifier = if (accessibleDescription != null) {
            // With a description, screen readers read it instead of the tagged text, and the group
            // is visited first.
            modifier.semantics {
                this.contentDescription = accessibleDescription
                this.isTraversalGroup = true
                this.traversalIndex = 0f
            }
        } else {
            modifier
        },
        onClick = remember(onShowWhatsNew) { { _: String -> onShowWhatsNew() } }
    )
}

// Wraps the text in a "whatsNew" link tag understood by TaggedText when a what's-new entry exists
private fun toolVersionTransitionLink(showWhatsNewLink: Boolean, text: String): String {
    // Escaping comes before wrapping, so tag syntax in the text cannot break the link markup.
    val escaped = text.escapeTags()
    return if (showWhatsNewLink) {
        "[link]whatsNew|$escaped[/link]"
    } else {
        escaped
    }
}

private fun toolVersionTransitionWithBuild(showBuild: Boolean, version: String, build: BuildNumber): String {
    return if (showBuild) "$version ($build)" else version
}

/**
 * By default the tween runs for 1200 ms after a 100 ms delay.
 */
fun <T> subscriptionAnimation(
    durationMillis: Int = 1200, easing: Easing = EaseInOut, delayMillis: Int = 100
): TweenSpec<T> {
    return defaultTween(
        durationMillis = durationMillis,
        easing = easing,
        delayMillis = delayMillis
    )
}

private val AvailableToolViewState.isRenamed: Boolean
    get() = PyCharmRenaming.isRenamed(this)

private val InstalledToolViewState.isRenamed: Boolean
    get() = PyCharmRenaming.isRenamed(this)

private val InstalledToolViewState.isToolTitleIconVisible: Boolean
    get() = PyCharmRenaming.isToolTitleIconVisible(this)

private val AvailableToolViewState.isToolTitleIconVisible: Boolean
    get() = PyCharmRenaming.isToolTitleIconVisible(this)

private fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n): String =
    PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)

private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String =
    PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)

private fun InstalledToolViewState.targetOf(item: InstalledToolViewState.UpdateItem) = ToolDistributionInfo(
    toolName = name,
    version = item.distributionId.versionName,
    build = item.distributionId.buildNumber,
    size = item.downloadSize
)

private fun InstalledToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}

private fun AvailableToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}
