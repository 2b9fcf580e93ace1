/*
 * Renders the language and region part of the appearance settings as two stacked form fields.
 * Every shown value comes from the passed state, and every user action is forwarded to a model
 * callback, so the composable keeps no state of its own and only reflects new choices once the
 * caller supplies an updated state. The first field pairs the language select with a
 * community-translation help popup and a tools-localization checkbox. The second pairs the region
 * select with a description that may contain links.
 */
@file:JvmName("LanguageRegionSectionKt")

package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.DefaultDropdownMenuMaxHeight as defaultDropdownMenuMaxHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun LanguageRegionSection(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    // Needed because start padding resolves to left or right depending on the layout direction,
    // and the same value is reused for the end padding.
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    // Region description links open through the platform URI handler, while links in the community
    // help go through the model instead.
    val linkHandler = LocalUriHandler.current

    // No top padding; the end padding mirrors the start padding
    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            bottom = DefaultFieldPaddings.calculateBottomPadding()
        ),
        fieldContent = {
            HorizontalZebra(1.unit) {
                val languageItems = model.languageItems
                VerticalZebra {
                    HorizontalZebra {
                        Select(
                            items = languageItems,
                            selected = state.language,
                            maxHeight = defaultDropdownMenuMaxHeight,
                            onSelect = model::onLanguageChange
                        )

                        // The help only appears while the selected language reports isCommunity(),
                        // and it fades in or out on each change rather than jumping.
                        FastFadeInOut(state.language.isCommunity()) {
                            ContextHelp(
                                text = i18n.tr("More on community-driven translations"),
                                contextHelpContent = {
                                    TaggedText(
                                        i18n.tr("The translation into this language is supported by the Toolbox App user community. Untranslated interface text appears in English. If you encounter errors, inconsistencies, or would like to help the community with this translation, please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us."),
                                        onLinkActivation = model::openUrl
                                    )
                                }
                            )
                        }
                    }
                    // Sits below the language row in the vertical stack, and the model receives
                    // each new checked value.
                    Checkbox(
                        checked = state.localizeTools,
                        onCheckedChange = model::onLocalizeToolsChange
                    )
                }
            }
        }
    )

    // Unlike the first field, this one keeps the default field padding, including its top padding.
    Field(
        fieldContent = {
            HorizontalZebra(1.unit) {
                // Items are rebuilt from i18n on each composition so their labels follow the
                // active translation, and no max menu height is set here.
                Select(
                    items = state.regionItems(i18n),
                    selected = state.region,
                    onSelect = model::onRegionChange
                )
                TaggedText(
                    state.regionDescription(i18n),
                    onLinkActivation = linkHandler::openUri
                )
            }
        }
    )
}
