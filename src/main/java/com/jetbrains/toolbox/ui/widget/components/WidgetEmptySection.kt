/*
 * Builds an empty-state widget section. A DSL block fills a WidgetEmptySectionScope, and the
 * composable checks that the header, header key, description and call-to-action were all set. It
 * then registers the header as the section's only navigable element. Finally it renders the header
 * above a centered, secondary-colored description and link. When LocalFocusNavigation provides no
 * state, it falls back to a fresh FocusRequester and a plain Modifier.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.LocalFocusNavigation
import com.jetbrains.toolbox.ui.navigation.NavigableElement
import com.jetbrains.toolbox.ui.navigation.RegisterSectionNavigation
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetEmptySectionScope
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Renders a section header with a centered description and CTA link.
 */
@Composable
public fun WidgetEmptySection(
    sectionId: SectionId,
    modifier: Modifier = Modifier,
    content: @Composable WidgetEmptySectionScope.() -> Unit,
) {
    // A new scope is created and content runs again on every recomposition, so the checks below
    // only see what the latest content call set.
    val scope = WidgetEmptySectionScope()
    scope.content()
    // Each requireNotNull throws IllegalArgumentException with its message when the content block
    // left that value null, which aborts composition of this section.
    val headerScope = requireNotNull(scope.headerScope) {
        "WidgetEmptySection requires a header { ... } block."
    }
    val headerKey = requireNotNull(headerScope.key) {
        "WidgetEmptySection header requires a key."
    }
    val descriptionText = requireNotNull(scope.descriptionText) {
        "WidgetEmptySection requires description(\"...\")."
    }
    val ctaText = requireNotNull(scope.ctaText) {
        "WidgetEmptySection requires cta(\"...\") { ... }."
    }
    val ctaOnClick = requireNotNull(scope.ctaOnClick) {
        "WidgetEmptySection requires cta(\"...\") { ... }."
    }
    val navigationState = LocalFocusNavigation.current
    // Keyed on navigationState and headerKey, so the list and its FocusRequester stay the same
    // instance across recompositions until one of the two changes.
    val elements = remember(navigationState, headerKey) {
        listOf(
            NavigableElement(
                key = headerKey,
                focusRequester = navigationState?.focusRequesterFor(headerKey) ?: FocusRequester(),
            ),
        )
    }
    RegisterSectionNavigation(sectionId, elements)

    WidgetSection(
        modifier = modifier,
        header = {
            val headerModifier = navigationState
                ?.navigationTarget(headerKey)
                ?: Modifier
            WidgetSectionHeader(
                modifier = headerModifier,
                scope = headerScope,
            )
        },
    ) {
        WidgetEmptySectionContent {
            SpacedColumn(
                spacing = 12.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = descriptionText,
                    textAlign = TextAlign.Center,
                )
                // The CTA text is a LocalizableString and is resolved with the current i18n here,
                // while the description is shown as given.
                val i18n = LocalI18n.current
                // Wraps ctaOnClick in a lambda that is recreated only when ctaOnClick changes, so
                // Link receives a stable instance across recompositions.
                val onClick = remember(ctaOnClick) { { ctaOnClick() } }
                Link(
                    text = ctaText.localize(i18n),
                    onClick = onClick,
                )
            }
        }
    }
}

@Composable
private fun WidgetEmptySectionContent(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The description and link inherit the secondary-text color through the content color set
    // here.
    WithContentColor(CrystalPalette.General.secondaryText.current) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(WidgetEmptySectionContentPadding),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * Spacing is in crystal geometry units rather than dp, and the horizontal padding is three times
 * the vertical.
 */
private val WidgetEmptySectionContentPadding = PaddingValues(
    horizontal = 6.unit,
    vertical = 2.unit,
)
