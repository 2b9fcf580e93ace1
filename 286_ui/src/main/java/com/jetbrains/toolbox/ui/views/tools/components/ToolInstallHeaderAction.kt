/*
 * Renders a tool's install controls: a button that reports the distribution id with a mouse
 * trigger, plus an optional overflow menu for an unmanaged install. Enterprise settings are
 * collected as Compose state, so the menu appears or disappears as the policy value changes. The
 * idle flag, true only while installProgress is null, is passed to both the button and the menu.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea

@Composable
fun ToolInstallHeaderAction(
  install: ToolInstallViewState,
  toolName: String,
  onInstall: (DistributionId, UIGenerator) -> Unit,
  isRemote: Boolean = false,
  onInstallUnmanaged: ((DistributionId, UIGenerator) -> Unit)? = null
) {
  val enterpriseToolboxSettingsProvider = LocalEnterpriseToolboxSettingsProvider.current
  // Starts as null before the first emission, so the unmanaged option stays hidden until settings
  // arrive.
  val enterpriseSettings = enterpriseToolboxSettingsProvider.settings.collectAsState(null).value

  // Unmanaged installs are offered only when the enterprise policy allows them, for local tools not installed by a vendor
  val unmanagedInstallationAllowed = enterpriseSettings?.allowUnmanagedIdeInstallation?.value == true &&
    !isRemote && !install.vendorInstalled
  val isInstallIdle = install.installProgress == null

  TooltipArea(install.installTooltipText) {
    Button(
      install.installText,
      Modifier.testTag("installButton"),
      isInstallIdle,
      true
    ) {
      // The click is always reported as coming from the mouse, regardless of how the button was
      // activated.
      onInstall(install.distributionId, UIGenerator.MOUSE)
    }
  }

  // Both checks are required: the policy may allow unmanaged installs while the caller supplies no
  // handler.
  if (unmanagedInstallationAllowed && onInstallUnmanaged != null) {
    // Keyed on install and the handler, so the same lambda is reused across recompositions until
    // either changes.
    val onInstallUnmanagedCallback = remember(install, onInstallUnmanaged) {
      {
        onInstallUnmanaged(install.distributionId, UIGenerator.MOUSE)
      }
    }

    InstallUnmanagedMenu(
      toolName = toolName,
      onInstallUnmanaged = onInstallUnmanagedCallback,
      enabled = isInstallIdle,
    )
  }
}

@Composable
fun InstallUnmanagedMenu(
  toolName: String,
  onInstallUnmanaged: () -> Unit,
  enabled: Boolean = true,
) {
  val i18n = LocalI18n.current
  // The menu keeps its own open state, which starts closed, and enabled turns the whole menu on or
  // off, not just its single item.
  ItemMenu(
    ariaLabel = i18n.tr("Tool actions"),
    items = listOf(
      MenuItem(
        text = i18n.tr("Install an unmanaged instance"),
        tag = "toolInstallUnmanagedInstance",
        onClick = onInstallUnmanaged,
      ),
    ),
    modifier = Modifier.testTag("toolInstallUnmanagedMenu"),
    enabled = enabled,
    expanded = remember { mutableStateOf(false) },
  ) { tooltip, iconTint ->
    MoreIcon(
      tooltip,
      i18n.tr("{{toolName}} actions", "toolName" to toolName),
      iconTint,
    )
  }
}
