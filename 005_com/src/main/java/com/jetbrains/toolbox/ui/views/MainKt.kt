package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.input.Hotkey

// Menu item with a hotkey whose content is the providers list item.
@Composable
private fun ProvidersListItemWithHotkey(provider: ProviderSelectorViewState, notificationType: ProviderUpdateNotification, hotkey: Hotkey, modifier: Modifier = Modifier) {
  MenuItemWithHotkey(
    hotkey = hotkey
  ) {
    // The caller's modifier is passed to the inner list item; the hotkey wrapper is called without
    // one.
    ProvidersListItem(
      provider = provider,
      updateNotificationType = notificationType,
      modifier = modifier)
  }
}
