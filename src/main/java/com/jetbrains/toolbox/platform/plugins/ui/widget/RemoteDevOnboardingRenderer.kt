/*
 * Builds the Remote Development onboarding control from composition locals (translations, action
 * context, action scope) and from the registered provider entities. Each click handler wraps a
 * pre-presented action in a remembered lambda that calls performIfEnabled with the scope and the
 * context the action was presented with. The empty-provider branch returns before any dropdown
 * state is created.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope

import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Onboarding renderer for the Remote Development widget.
 *
 * When at least one plugin provides a dev environment provider, shows a dropdown listing the providers
 * (sorted by name) plus a "Browse plugins" entry. When there are none, renders a single button that
 * navigates to the plugins screen.
 */
internal object RemoteDevOnboardingRenderer : WidgetOnboardingActionRenderer {

    @Composable
    override fun WidgetOnboardingActionScope.render() {
        val i18n = LocalI18n.current
        val baseContext = LocalActionContext.current
        val scope = LocalActionScope.current

        // Sorting by provider name fixes the menu order, so providers named "B" and "A" are listed
        // as A, then B.
        val providers = PluginDevEnvironmentProviderEntity.all()
            .sortedBy { it.provider.name }

        // Each step is null-safe, so an unregistered action id leaves browsePluginsPerform null;
        // that null is still handed to performIfEnabled.
        val browsePluginsPerform = ActionEntity.byId(UIActions.navigateToGatewayPlugins)
            ?.action
            ?.present(baseContext)

        if (providers.isEmpty()) {
            // The three keys make the lambda be rebuilt whenever the presented action, scope or
            // context changes, so a click never uses a stale value.
            val performOnClick = remember(browsePluginsPerform, scope, baseContext) {
                {
                    performIfEnabled(browsePluginsPerform, scope, baseContext)
                }
            }
            WidgetOnboardingActionButton(onClick = performOnClick) {
                Text(i18n.tr("Remote development"))
            }
            return
        }

        // Looked up once and presented once per provider below, each time against that provider's
        // own context.
        val navigateToProviderAction = ActionEntity.byId(UIActions.navigateToGatewayProvider)?.action

        val items = buildList {
            providers.forEach { provider ->
                val providerContext = baseContext.with(UIDataKeys.pluginRawId, provider.plugin.pluginId)
                val navigatePerform = navigateToProviderAction?.present(providerContext)
                val onClick = remember(navigatePerform, scope, providerContext) {
                    {
                        performIfEnabled(navigatePerform, scope, providerContext)
                    }
                }
                add(
                    MenuItem(
                        text = provider.provider.name,
                        onClick = onClick,
                    )
                )
            }
            // Separates provider entries from the browse entry; two providers give four items: two
            // providers, separator, browse.
            add(MenuSeparator())
            val onClick = remember(browsePluginsPerform, scope, baseContext) {
                {
                    performIfEnabled(browsePluginsPerform, scope, baseContext)
                }
            }
            add(
                MenuItem(
                    text = i18n.tr("Browse plugins"),
                    onClick = onClick,
                )
            )
        }

        // Remembered so the open or closed state survives recomposition; the dropdown starts
        // closed.
        val expandedState = remember { mutableStateOf(false) }
        Dropdown(
            items = items,
            onItemClick = { (it as? MenuItem)?.onClick?.invoke() },
            expandedState = expandedState,
        ) {
            // Keyed on the dropdown state, so the toggle lambda is rebuilt only when that state
            // changes.
            val onClick = remember(expandedState) { { expandedState.value = !expandedState.value } }
            WidgetOnboardingActionButton(onClick = onClick) {
                // Places the label and chevron 4dp apart, centred vertically.
                SpacedRow(gap = 4.dp, alignment = Alignment.CenterVertically) {
                    Text(i18n.tr("Remote development"))
                    Icon(
                        key = GenericImageKeys.ChevronDown,
                        tint = CrystalPalette.General.secondaryIcon.current,
                    )
                }
            }
        }
    }
}
