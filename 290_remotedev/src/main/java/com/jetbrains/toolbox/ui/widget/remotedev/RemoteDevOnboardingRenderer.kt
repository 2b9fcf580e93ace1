/*
 * Builds the Compose onboarding button for remote development from the provider entities currently
 * present, choosing between a single navigation button and a dropdown menu. The ambient i18n,
 * action context and action scope are read once and passed into every click handler, so each
 * handler runs its action against the context it was built with. Navigation actions are looked up
 * by id and presented against a context before use. A missing action gives a null perform, which
 * is still handed to performAction.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Renders the "Remote development" onboarding action.
 *
 * When no plugins are installed, a plain button navigates to the plugins screen. Otherwise the
 * button shows "Remote development" plus a chevron icon and opens a dropdown listing every
 * available plugin provider, followed by a "Browse plugins" entry.
 */
internal object RemoteDevOnboardingRenderer : WidgetOnboardingActionRenderer {

  @Composable
  override fun WidgetOnboardingActionScope.render() {
    val i18n = LocalI18n.current
    val actionContext = LocalActionContext.current
    val actionScope = LocalActionScope.current

    // Sorting by provider name fixes the menu order, so providers named "B" and "A" are listed as
    // A, then B.
    val plugins = PluginDevEnvironmentProviderEntity.all().sortedBy { it.provider.name }

    // This is resolved before the empty check because both branches use it: the plain button and
    // the trailing Browse plugins item.
    val pluginsScreenPerform = ActionEntity.byId(UIActions.navigateToGatewayPlugins)?.action?.present(actionContext)

    if (plugins.isEmpty()) {
      // No plugins installed — clicking the button navigates to the plugins screen directly.
      val onClick = remember(pluginsScreenPerform, actionScope, actionContext) {
        { performAction(pluginsScreenPerform, actionScope, actionContext) }
      }
      WidgetOnboardingActionButton(onClick = onClick) {
        Text(i18n.tr("Remote development"))
      }
      return
    }

    val providerActionTemplate = ActionEntity.byId(UIActions.navigateToGatewayProvider)?.action

    val items = buildList {
      plugins.forEach { plugin ->
        val pluginContext: ActionContext = actionContext.with(UIDataKeys.pluginRawId, plugin.plugin.pluginId)
        val providerPerform: ActionPerform? = providerActionTemplate?.present(pluginContext)
        // The handler is remembered with the per-plugin perform and context as keys, so the lambda
        // is rebuilt only when one of them changes.
        val item = MenuItem(
          label = plugin.provider.name,
          onClick = remember(providerPerform, actionScope, pluginContext) {
            { performAction(providerPerform, actionScope, pluginContext) }
          },
        )
        add(item)
      }
      // The separator sits between the sorted provider entries and the fixed browse entry.
      add(MenuSeparator())
      add(
        MenuItem(
          label = i18n.tr("Browse plugins"),
          onClick = remember(pluginsScreenPerform, actionScope, actionContext) {
            { performAction(pluginsScreenPerform, actionScope, actionContext) }
          }
        )
      )
    }

    // No keys are needed because the lambda only forwards to the clicked item's own onClick.
    // Entries that are not MenuItem, such as the separator, fail the safe cast and do nothing.
    val onItemClick: (DropdownItem) -> Unit = remember {
      { item: DropdownItem ->
        ((item as? MenuItem)?.onClick)?.invoke()
      }
    }

    Dropdown(
      items = items,
      onItemClick = onItemClick,
    ) {
      // Keying on the dropdown scope ties the toggle lambda to the current dropdown instance.
      val onClick = remember(this) {
        {
          this.toggle()
        }
      }

      WidgetOnboardingActionButton(onClick = onClick) {
        SpacedRow(spacing = 4.dp, verticalAlignment = Alignment.CenterVertically) {
          Text(i18n.tr("Remote development"))
          // The chevron sits beside the label in both states of the dropdown, marking this button
          // as a menu trigger rather than the direct navigation used when no plugins exist.
          Icon(
            imageKey = GenericImageKeys.chevronDown,
            tint = CrystalPalette.General.secondaryIcon.current
          )
        }
      }
    }
  }
}
