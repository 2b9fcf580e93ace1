/*
 * Renders a radio-button group for choosing an installed tool's update quality, and only when more
 * than one option is offered. Each option goes through localizeQuality, which maps a known quality
 * name to a translated title and description and works out an optional update-policy line. The
 * composable then builds the description text, adds inline warning markup where needed, and lets
 * TaggedText turn that markup into an icon. The component keeps no selection state of its own: a
 * pick is reported through onCheckedChange, and the caller must pass the new selectedValue back in
 * for the change to show.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun ToolQualitySetting(
    values: List<InstalledToolSettingsViewState.UpdateOption>,
    selectedValue: InstalledToolSettingsViewState.UpdateOption,
    onCheckedChange: (InstalledToolSettingsViewState.UpdateOption) -> Unit,
    islandStyle: Boolean = false,
) {
    val i18n = LocalI18n.current
    // With zero or one option nothing is drawn, not even the label, because there is no choice to
    // make.
    if (values.size > 1) {
        Field(
            labelContent = {
                if (islandStyle) {
                    WithContentColor(
                        color = CrystalPalette.General.secondaryText
                    ) {
                        Label(
                            text = i18n.tr("Update quality"),
                        )
                    }
                } else {
                    Label(
                        text = i18n.tr("Update quality:"),
                    )
                }
            },
        ) {
            // Each UpdateOption is itself the radio value, so which item shows as checked depends
            // on an UpdateOption comparing equal to selectedValue.
            RadioButtonGroup(list = values.map { updateQuality ->
                val localizedQuality = updateQuality.localizeQuality(i18n)
                RadioItem(
                    value = updateQuality,
                    content = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(0.5.unit),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Branch order matters here. An option flagged as a warning always
                            // shows its own description with the icon, even if it is also
                            // unsupported. The "no longer available" message replaces the
                            // description only on the selected option, and only when it is both
                            // noLongerSupported and avoidBetterQualities.
                            val descriptionText = when {
                                updateQuality.warning -> {
                                    "[icon]warning[/icon] " + localizedQuality.description
                                }

                                updateQuality == selectedValue && updateQuality.noLongerSupported && updateQuality.avoidBetterQualities -> {
                                    "[icon]warning[/icon] " + i18n.tr("The selected update quality is no longer available. Please choose another one.")
                                }

                                else -> localizedQuality.description
                            }

                            // The "[icon]warning[/icon]" prefix built above is resolved through
                            // this map by the key "warning", so the tag text and the map key must
                            // stay the same.
                            TaggedText(
                                text = descriptionText,
                                icons = mapOf(
                                    "warning" to {
                                        Icon(
                                            modifier = Modifier.size(2.25.unit), // setting the size of the icon
                                            painter = painterResource("acui/filled-12x12/warning.svg"),
                                            contentDescription = null,
                                            tint = CrystalPalette.General.warningAccentTextColor
                                        )
                                    }
                                )
                            )
                            // The policy line is null for the default quality, and then only the
                            // title and description appear.
                            localizedQuality.updatePolicy?.let {
                                Text(text = it, color = LocalContentColor.current)
                            }
                        }
                    },
                    label = {
                        Text(
                            text = localizedQuality.text,
                        )
                    }
                )
            }, selectedItem = selectedValue, modifier = Modifier.padding(start = 2.5.unit), onSelect = onCheckedChange)
        }
    }
}

private fun InstalledToolSettingsViewState.UpdateOption.localizeQuality(i18n: I18n): LocalizedQuality {
    // The match is on the raw English text, so any change in wording or casing falls through to
    // the else branch. Insider and Beta share one description.
    val (qualityName, description) = when (this.text) {
        "Release" -> {
            Pair(
                i18n.tr("Release"),
                i18n.tr("A stable build with several major and minor updates throughout the year")
            )
        }

        "Early Access Program" -> {
            Pair(
                i18n.tr("Early Access Program (EAP)"),
                i18n.tr("A pre-release version to evaluate new features and test for issues")
            )
        }

        "Nightly" -> {
            Pair(
                i18n.tr("Nightly"),
                i18n.tr("A nightly build with features still under development")
            )
        }

        "Insider" -> {
            Pair(
                i18n.tr("Insider"),
                i18n.tr("A pre-release build with new, well-tested features")
            )
        }

        "EAP Candidate" -> {
            Pair(
                i18n.tr("EAP Candidate"),
                i18n.tr("Internal pre-EAP builds")
            )
        }

        "Dev" -> {
            Pair(
                i18n.tr("Dev"),
                i18n.tr("A build generated during a development process that might include incomplete features")
            )
        }

        "Beta" -> {
            Pair(
                i18n.tr("Beta"),
                i18n.tr("A pre-release build with new, well-tested features")
            )
        }

        "Remote Development Preview" -> {
            Pair(
                i18n.tr("Remote Development Preview"),
                i18n.tr("An internal preview of Remote Development integration with limited testing")
            )
        }

        "Toolbox EAP/Release Candidate" -> {
            Pair(
                i18n.tr("Toolbox EAP/Release Candidate"),
                i18n.tr("A tested build that verifies updates of the tools")
            )
        }

        "Canary" -> {
            Pair(
                i18n.tr("Canary"),
                i18n.tr("A build with minimal testing that includes experimental features")
            )
        }

        else -> {
            // Any name not listed here uses the option's own text and description as translation
            // keys, so server-supplied values are still passed through tr.
            Pair(i18n.tr(this.text), i18n.tr(this.description))
        }
    }

    // The default-quality check comes first, so an option with the same order as
    // defaultApplicationQuality gets no policy line even when avoidBetterQualities is set.
    val updatePolicy = when {
        //suppress version policy for default quality
        this.order == defaultApplicationQuality.order -> null

        this.avoidBetterQualities -> {
            // The localized title is put into the placeholder. For example, an option named "Beta"
            // with avoidBetterQualities set yields "→ Updates only to newer Beta builds".
            i18n.trc("A radio button label indicating that updates of a tool will only install for the same version type (e.g., Beta updates only to Beta), even if newer and more stable versions of a different type are available. (e.g., Release).",
                "→ Updates only to newer {{qualityName}} builds",
                "qualityName" to qualityName)
        }

        else -> {
            // This is reached by every non-default option that does not avoid better qualities.
            i18n.tr("↑ Updates to any newer version with the same or greater stability")
        }
    }

    // The title, description and optional policy line are returned together for the radio item's
    // label and content.
    return LocalizedQuality(qualityName, description, updatePolicy)
}
