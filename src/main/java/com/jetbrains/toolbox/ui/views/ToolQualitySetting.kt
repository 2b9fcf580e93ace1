package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.UpdateOption
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.WarningIcon
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * This component is used to let the user choose the update quality for a tool.
 * @param values The update qualities to choose from; nothing is shown unless there is more than one
 * @param selectedValue The selected value of the update quality for the tool
 * @param onCheckedChange Callback to be invoked when the quality has been selected
 * @param islandStyle If island style should be used
 */
@Composable
fun ToolQualitySetting(
    values: List<UpdateOption>,
    selectedValue: UpdateOption,
    onCheckedChange: (UpdateOption) -> Unit,
    islandStyle: Boolean = false
) {
    // The locale accessor is read once here and used both for the field label and, through
    // localizeQuality, for every option's label, description and policy line.
    val i18n = LocalI18n.current
    // With zero or one option there is nothing to choose, so the composable emits nothing at all,
    // not even the label; a list holding only one option renders as empty space.
    if (values.size > 1) {
        Field(
            label = {
                if (islandStyle) {
                    // Island style draws the label in the palette's secondary text color and drops
                    // the trailing colon that the plain style at the other branch keeps.
                    WithContentColor(CrystalPalette.General.secondaryText) {
                        Label(i18n.tr("Update quality"))
                    }
                } else {
                    Label(i18n.tr("Update quality:"))
                }
            },
            input = {
                RadioButtonGroup(
                    values.map { updateQuality ->
                        val localizedQuality = updateQuality.localizeQuality(i18n)
                        // The UpdateOption itself is the item's value, the same type as
                        // selectedValue and as the argument handed to onCheckedChange, so no index
                        // mapping is needed between the list and the selection.
                        RadioItem(
                            updateQuality,
                            description = {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(0.5.unit),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The warning flag on the option takes precedence and keeps
                                    // its own description behind an icon. Otherwise, only the
                                    // selected option that is both noLongerSupported and
                                    // avoidBetterQualities swaps its description for the
                                    // no-longer-available message. The "[icon]warning[/icon]" tag
                                    // refers to the "warning" key in inlineIcons, which draws
                                    // WarningIcon.
                                    TaggedText(
                                        text = if (updateQuality.warning) {
                                            "[icon]warning[/icon] ${localizedQuality.description}"
                                        } else if (updateQuality == selectedValue && updateQuality.noLongerSupported && updateQuality.avoidBetterQualities) {
                                            "[icon]warning[/icon] ${i18n.tr("The selected update quality is no longer available. Please choose another one.")}"
                                        } else {
                                            // Every other case shows the localized description
                                            // with no icon.
                                            localizedQuality.description
                                        },
                                        inlineIcons = mapOf(
                                            "warning" to { modifier ->
                                                WarningIcon(modifier)
                                            }
                                        )
                                    )
                                    // The second line appears only when localizeQuality set a
                                    // policy, which it skips for the default application quality.
                                    localizedQuality.updatePolicy?.let { updatePolicy ->
                                        Text(updatePolicy, color = LocalContentColor.current)
                                    }
                                }
                            },
                            content = { Text(localizedQuality.text) }
                        )
                    },
                    selectedValue,
                    Modifier.padding(start = 2.5.unit),
                    onCheckedChange = onCheckedChange
                )
            })
    }
}

/**
 * Looks up the option by its raw, untranslated text. Known names get fixed translatable labels and
 * descriptions; any other name falls through to translating the option's own text and description.
 * The result then gets an update-policy line chosen from order and avoidBetterQualities.
 */
private fun UpdateOption.localizeQuality(i18n: I18n) : LocalizedQuality {
    // Matching is exact on the raw text, so a differently spelled or cased name takes the else
    // branch. "Early Access Program" is shown with an added "(EAP)", and Beta and Insider share
    // one description.
    return when(text) {
        "Release" -> LocalizedQuality(
            text = i18n.tr("Release"),
            description = i18n.tr("A stable build with several major and minor updates throughout the year"),
        )
        "Toolbox EAP/Release Candidate" -> LocalizedQuality(
            text = i18n.tr("Toolbox EAP/Release Candidate"),
            description = i18n.tr("A tested build that verifies updates of the tools"),
        )
        "EAP Candidate" -> LocalizedQuality(
            text = i18n.tr("EAP Candidate"),
            description = i18n.tr("Internal pre-EAP builds"),
        )
        "Early Access Program" -> LocalizedQuality(
            text = i18n.tr("Early Access Program (EAP)"),
            description = i18n.tr("A pre-release version to evaluate new features and test for issues"),
        )
        "Remote Development Preview" -> LocalizedQuality(
            text = i18n.tr("Remote Development Preview"),
            description = i18n.tr("An internal preview of Remote Development integration with limited testing"),
        )
        "Beta" -> LocalizedQuality(
            text = i18n.tr("Beta"),
            description = i18n.tr("A pre-release build with new, well-tested features"),
        )
        "Insider" -> LocalizedQuality(
            text = i18n.tr("Insider"),
            description = i18n.tr("A pre-release build with new, well-tested features"),
        )
        "Nightly" -> LocalizedQuality(
            text = i18n.tr("Nightly"),
            description = i18n.tr("A nightly build with features still under development"),
        )
        "Dev" -> LocalizedQuality(
            text = i18n.tr("Dev"),
            description = i18n.tr("A build generated during a development process that might include incomplete features"),
        )
        "Canary" -> LocalizedQuality(
            text = i18n.tr("Canary"),
            description = i18n.tr("A build with minimal testing that includes experimental features"),
        )
        else -> LocalizedQuality(
            text = i18n.tr(text),
            description = i18n.tr(description)
        )
    }.let { localizedQuality ->
        if (order == defaultApplicationQuality.order) {
            // An option whose order equals defaultApplicationQuality.order gets no policy line,
            // even if avoidBetterQualities is set, because this check runs first.
            localizedQuality.copy(updatePolicy = null)
        } else if (avoidBetterQualities) {
            // For a pinned quality, the localized label is passed as qualityName for the
            // placeholder. For a Beta option this reads "→ Updates only to newer Beta builds"; the
            // first trc argument is translator context.
            localizedQuality.copy(updatePolicy =
                i18n.trc(
                    "A radio button label indicating that updates of a tool will only install for the same version type (e.g., Beta updates only to Beta), " +
                            "even if newer and more stable versions of a different type are available. (e.g., Release).",
                    "\u2192 Updates only to newer {{qualityName}} builds",
                    Pair("qualityName", localizedQuality.text)
                ))
        } else {
            // Any remaining non-default option gets the generic up-arrow line, which names no
            // quality.
            localizedQuality.copy(updatePolicy =
                i18n.tr(
                    "\u2191 Updates to any newer version with the same or greater stability",
                )
            )
        }
    }
}

/**
 * Being a data class gives copy(), which the policy step uses to replace only updatePolicy while
 * keeping text and description; updatePolicy defaults to null so the when-branches can omit it.
 */
private data class LocalizedQuality(val text: String, val description: String, val updatePolicy: String? = null)
