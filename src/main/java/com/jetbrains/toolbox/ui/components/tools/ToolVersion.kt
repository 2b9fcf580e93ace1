/*
 * Renders an installed tool's version line: the current version, an optional move to a pending
 * update, an optional branch suffix, an optional version note with clickable links, and optional
 * trailing content. Default lays these pieces out in an ItemContentFlow. Within it, the private
 * DisplayVersion builds a tooltip string and a spoken status description from the same
 * ToolDescriptionViewState, then hands both to ToolVersionTransition. Opening reuses Default and
 * adds a spinner as the trailing content.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.ui.components.rememberWhatsNewInToolAction
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

/**
 * Displays the version of the tool
 */
class ToolVersion {
    companion object {
        @Composable
        private fun DisplayVersion(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState
        ) {
            val i18n = LocalI18n.current
            val version = toolDescription.version
            val newVersion = toolDescription.updateVersion
            val revisionInfo = toolDescription.revisionInfo
            // A blank branch name counts as absent, so no bare bullet is shown; a branch named
            // "main" becomes the suffix "• main".
            val branchName = revisionInfo?.branchName?.takeIf { it.isNotBlank() }
            val branchSuffix = branchName?.let { "• $it" }
            // The click action exists only when the pending update carries whatsNew data;
            // otherwise the lambda passed below does nothing when invoked.
            val onWhatsNewClickAction = newVersion?.whatsNew?.let {
                rememberWhatsNewInToolAction(it, FusEnums.UISource.TOOL_TAB)
            }

            // The tooltip is built only when the build is known; otherwise TooltipArea receives
            // null. Its text is the current build with date, then " → " plus the new build with
            // date if an update exists, then the commit hash in parentheses if it is not blank.
            val tooltipText = if (toolDescription.buildKnown) {
                buildString {
                    append(buildWithDate(version.build, version.releaseDate, i18n))
                    if (newVersion != null) {
                        append(" → ${buildWithDate(newVersion.build, newVersion.releaseDate, i18n)}")
                    }

                    val commitHash = toolDescription.revisionInfo?.commitHash?.takeIf { it.isNotBlank() }
                    if (commitHash != null) {
                        append(" ($commitHash)")
                    }
                }
            } else {
                null
            }

            // When the update keeps the same version string, the description compares builds
            // instead, since "2024.1 → 2024.1" would not say what changes. Otherwise it shows the
            // old and new versions.
            val statusDescription = buildString {
                append(version.version.accessibleVersion())
                if (newVersion != null) {
                    if (newVersion.version == version.version) {
                        append(" ${version.build.value.accessibleVersion()} → ${newVersion.build.value.accessibleVersion()}")
                    } else {
                        append(" → ${newVersion.version.accessibleVersion()}")
                    }
                }
                if (branchSuffix != null) {
                    append(" $branchSuffix")
                }
                // The what's-new label follows the same rule: it names the build when the version
                // is unchanged, and the version otherwise.
                newVersion?.whatsNew?.let { whatsNew ->
                    append(", ")
                    if (newVersion.version == version.version) {
                        append(
                            i18n.tr(
                                "What's new in {{toolName}} build {{build}}",
                                "toolName" to whatsNew.toolName,
                                "build" to newVersion.build.value.accessibleVersion()
                            )
                        )
                    } else {
                        append(
                            i18n.tr(
                                "What's new in {{toolName}} {{version}}",
                                "toolName" to whatsNew.toolName,
                                "version" to newVersion.version.accessibleVersion()
                            )
                        )
                    }
                }
            }

            TooltipArea(tooltipText) {
                ToolVersionTransition(
                    version,
                    newVersion, toolDescription.showBuild,
                    { onWhatsNewClickAction?.invoke() },
                    Modifier.testTag("InstalledToolWhatsNew.WhatsNew"),
                    branchSuffix,
                    statusDescription
                )
            }
        }

        @Composable
        fun Default(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
            trailingContent: @Composable (() -> Unit)? = null
        ) {
            ItemContentFlow {
                DisplayVersion(toolDescription)
                toolDescription.versionNote?.let {
                    val uriHandler = LocalUriHandler.current
                    // Keying remember on uriHandler keeps the same callback across recompositions
                    // until the handler itself changes.
                    val currentHandler = remember(uriHandler) { uriHandler::openUri }
                    TaggedText(it, onClick = currentHandler)
                }
                // Trailing content is placed after the version and the note, inside the same flow.
                trailingContent?.invoke()
            }
        }

        @Composable
        fun Opening(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
        ) {
            // Opening is identical to Default, except that a progress spinner fills the trailing
            // slot.
            Default(
                toolDescription,
                trailingContent = @Composable {
                    CircularProgressIndicator(
                        modifier = Modifier.testTag("InstalledToolActionButton.OpeningSpinner")
                    )
                }
            )
        }
    }
}
