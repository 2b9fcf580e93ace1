/*
 * Builds the localized tooltip text shown when installing, updating or downgrading a tool
 * distribution, and wraps the install and update text in a Tooltip. Each text function reads the
 * translator from LocalI18n, so it must run inside composition. Each function chooses between a
 * message that includes the formatted download size and one that leaves the size out.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Tooltip

/**
 * Composable because building the text reads a composition local, not only because it emits a
 * Tooltip.
 */
@Composable
fun InstallTooltip(target: ToolDistributionInfo) = Tooltip(installTooltipText(target))
/**
 * currentVersion and currentBuild describe the copy already installed, while target describes the
 * build being offered.
 */
@Composable
fun UpdateTooltip(target: ToolDistributionInfo, currentVersion: String, currentBuild: BuildNumber) = Tooltip(updateTooltipText(target, currentVersion, currentBuild))

/**
 * Has three outcomes: vendorInstalled gives the tool name only, a known size gives version, build
 * and size on two lines, and otherwise version and build on one line.
 */
@Composable
fun installTooltipText(target: ToolDistributionInfo): String {
    // Reading the current value ties the result to the locale in the surrounding composition.
    val i18n: I18n = LocalI18n.current
    // The size is read once into a local so the null check and the formatted value use the same
    // reading.
    val downloadSize = target.downloadSize
    // vendorInstalled wins over everything else, so version, build and size are never shown for
    // it, even when set.
    return if (target.vendorInstalled)
        i18n.tr(
            "Install {{toolName}}", "toolName" to target.toolName
        )
    else
        downloadSize?.let {
            // The English text is the gettext key. Editing it loses existing translations, and
            // each {{name}} must match a pair passed here.
            i18n.tr(
                "Install {{toolName}} {{targetVersion}} ({{targetBuild}})\n" + "Download size: {{targetSize}}",
                "toolName" to target.toolName,
                "targetVersion" to target.version,
                "targetBuild" to target.build.value,
                "targetSize" to humanFileSize(it)
            )
        } ?: i18n.tr(
            "Install {{toolName}} {{targetVersion}} ({{targetBuild}})",
            "toolName" to target.toolName,
            "targetVersion" to target.version,
            "targetBuild" to target.build.value
        )
}

/**
 * With a size the result has three lines (current, target, size), and without one it has two; the
 * current and target builds each appear in parentheses after their version.
 */
@Composable
fun updateTooltipText(target: ToolDistributionInfo, currentVersion: String, currentBuild: BuildNumber): String {
    val i18n: I18n = LocalI18n.current
    // A null size picks the two-line message rather than printing an empty size.
    return target.downloadSize?.let {
        // The size is formatted by humanFileSize before substitution, so translations receive text
        // rather than a raw number.
        i18n.tr(
            "Update {{toolName}} {{currentVersion}} ({{currentBuild}})\n" + "Target version: {{targetVersion}} ({{targetBuild}})\n" + "Download size: {{targetSize}}",
            "toolName" to target.toolName,
            "currentVersion" to currentVersion,
            "currentBuild" to currentBuild.value,
            "targetVersion" to target.version,
            "targetBuild" to target.build.value,
            "targetSize" to humanFileSize(it)
        )
    } ?: i18n.tr(
        "Update {{toolName}} {{currentVersion}} ({{currentBuild}})\n" + "Target version: {{targetVersion}} ({{targetBuild}})",
        "toolName" to target.toolName,
        "currentVersion" to currentVersion,
        "currentBuild" to currentBuild.value,
        "targetVersion" to target.version,
        "targetBuild" to target.build.value,
    )
}

/**
 * Same text as the update tooltip apart from the verb. Unlike install, vendorInstalled is not
 * consulted here.
 */
@Composable
fun downgradeTooltipText(target: ToolDistributionInfo, currentVersion: String, currentBuild: BuildNumber): String {
    val i18n: I18n = LocalI18n.current
    // The keys differ from the update keys only in the verb, so each needs its own translation
    // entries.
    return target.downloadSize?.let {
        i18n.tr(
            "Downgrade {{toolName}} {{currentVersion}} ({{currentBuild}})\n" + "Target version: {{targetVersion}} ({{targetBuild}})\n" + "Download size: {{targetSize}}",
            "toolName" to target.toolName,
            "currentVersion" to currentVersion,
            "currentBuild" to currentBuild.value,
            "targetVersion" to target.version,
            "targetBuild" to target.build.value,
            "targetSize" to humanFileSize(it)
        )
    } ?: i18n.tr(
        "Downgrade {{toolName}} {{currentVersion}} ({{currentBuild}})\n" + "Target version: {{targetVersion}} ({{targetBuild}})",
        "toolName" to target.toolName,
        "currentVersion" to currentVersion,
        "currentBuild" to currentBuild.value,
        "targetVersion" to target.version,
        "targetBuild" to target.build.value,
    )
}
