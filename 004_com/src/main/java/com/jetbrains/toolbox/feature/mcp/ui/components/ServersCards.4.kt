/*
 * Compose pieces for an MCP server card: read-only summaries of a stdio or remote server config, a
 * connection-state badge, an authorization prompt with a copy-link menu, an optional server menu,
 * an enable/disable switch, and an editable section for a local server. The summaries read config
 * values straight from the config object, and the switch reads and writes the server itself. The
 * local section collects argument and environment-variable flows from its view model and sends
 * each edit back through the view model's setters. Menu open/closed flags are held with remember,
 * so they last only while their composable stays in the composition.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun StdioConfigDetails(config: UserMcpServerConfig.StdioConfig, i18n: I18n) {
  VerticalZebra(dimensions = 1.unit) {
    Row(elementAlign = Alignment.CenterVertically) {
      LabelText(i18n.tr("Server settings"))
      Spacer(Modifier.weight(1f))
      SecondaryButton(style = WEAK, label = i18n.tr("Edit"), icon = AllIconsKeys.Actions.Edit, iconAlignment = RIGHT)
    }

    ConfigDetailRow(i18n.tr("Command"), config.command)
    // Arguments are joined with single spaces after formatConfigArgument, so a keychain secret
    // shows as "<secret>" and a project path argument with suffix "/src" shows as "<project>/src".
    ConfigDetailRow(i18n.tr("Arguments"), config.arguments.joinToString(" ") { formatConfigArgument(it) })
    // Only the number of environment variables is shown, never their names or values, and the row
    // is left out when there are none.
    if (config.envVariables.isNotEmpty()) {
      ConfigDetailRow(i18n.tr("Environment variables"), config.envVariables.size.toString())
    }
  }
}

@Composable
private fun RemoteConfigDetails(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
  VerticalZebra(dimensions = 1.unit) {
    Row(elementAlign = Alignment.CenterVertically) {
      LabelText(i18n.tr("Server settings"))
      Spacer(Modifier.weight(1f))
      SecondaryButton(style = WEAK, label = i18n.tr("Edit"), icon = AllIconsKeys.Actions.Edit, iconAlignment = RIGHT)
    }
    // Unlike the stdio summary, there is no arguments row; the address comes from config.url().
    ConfigDetailRow(i18n.tr("URL"), config.url())
    if (config.envVariables.isNotEmpty()) {
      ConfigDetailRow(i18n.tr("Environment variables"), config.envVariables.size.toString())
    }
  }
}

@Composable
private fun ConfigDetailRow(label: String, value: String) {
  HorizontalZebra(dimensions = 1.unit) {
    Text(
      text = label,
      style = JBTextStyle.Normal.Regular.oneLine.small.secondary,
    )
    // The weighted spacer takes all free width, pushing the value to the row's trailing edge, away
    // from the label.
    Spacer(Modifier.weight(1f))
    Text(
      text = value,
      style = JBTextStyle.Normal.Regular.oneLine.paragraph,
    )
  }
}

// Display form of an argument; secret values are never shown.
private fun formatConfigArgument(arg: UserMcpConfigArgument): String = when (arg) {
  is UserMcpConfigArgument.ValueArgument -> arg.value
  is UserMcpConfigArgument.ProjectPathArgument -> "<project>${arg.suffix}"
  is UserMcpConfigArgument.KeychainSecretArgument -> "<secret>"
}

@Composable
private fun OAuthRequestInfo(server: UserMcpServer) {
  val i18n = LocalI18n.current
  // This may be null, and the error text below is shown in either case.
  val currentAuthRequest = RemoteServerAuthRequest.currentAuthRequest(server)
  HorizontalZebra(dimensions = 1.unit, elementAlign = Alignment.CenterVertically) {
    ErrorText(i18n.tr("Authorization is required in the client"))
    // The copy menu appears only when a request exists and its redirect URI is non-empty; a null
    // request or an empty URI gives just the error text.
    if (currentAuthRequest?.redirectUri?.isNotEmpty() == true) {
      // Because this remember sits inside the if, the flag is dropped when the branch leaves the
      // composition and starts closed again when it returns.
      val menuExpandedState = remember { mutableStateOf(false) }
      ItemMenu(
        menuItems = listOf(
          SimpleMenuItem(label = i18n.tr("Copy link") + " ", icon = AllIconsKeys.Actions.Copy) {
            it.copyTextToClipboard(listOf(currentAuthRequest.redirectUri))
          }
        ),
        themeId = "",
        expandedState = menuExpandedState,
        onItemShown = { _, _ -> }
      )
    }
  }
}

@Composable
private fun ServerMenu(
  menu: List<MenuItem>,
) {
  // An empty list renders nothing and creates no remembered state.
  if (menu.isNotEmpty()) {
    val menuExpandedState = remember { mutableStateOf(false) }
    ItemMenu(themeId = "", menuItems = menu, expandedState = menuExpandedState)
  }
}

@Composable
private fun ServerConnectionStateBadge(connectionState: ServerConnectionsState, i18n: I18n) {
  // Disconnected is matched so the when covers every case, but it draws no badge; Connected passes
  // its client count to clientsText.
  when (connectionState) {
    is ServerConnectionsState.Connected -> {
      ConnectedBadge(clientsText(connectionState.clientsNumber))
    }

    is ServerConnectionsState.Error -> {
      ErrorBadge(i18n.tr("Error"))
    }

    is ServerConnectionsState.Connecting -> {
      ConnectingBadge(i18n.tr("Connecting"))
    }

    is ServerConnectionsState.Disconnected -> {}
  }
}

@Composable
private fun ServerActivationToggle(server: UserMcpServer) {
  val i18n = LocalI18n.current
  HorizontalZebra(dimensions = 1.unit) {
    // The title asks about disabling, so "checked" here means the server is off.
    AlignedSection(title = i18n.tr("Disable the server"), description = i18n.tr("Disabled servers will be ignored and won't be asked for permissions")) {
      // The switch shows the inverse of activeForClient and writes changes back through setActive.
      SwitchWithLabel(
        checked = !server.data.activeForClient,
        onCheckedChange = { server.setActive(!it) },
      )
    }
  }
}

@Composable
fun LocalServerSection(viewModel: LocalCustomServerCardViewModel) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  // collectAsState makes the section recompose whenever either flow emits a new list.
  val arguments by viewModel.arguments.collectAsState()
  val environmentVars by viewModel.environmentVars.collectAsState()
  VerticalZebra(dimensions = 1.unit) {
    Card(
      dimensions = (-1).unit,
      backgroundColor = JBTheme.current.colors.secondaryPanelBackground
    ) {
      InputField(
        text = viewModel.data.command,
        onTextChange = viewModel::setCommand,
        placeholder = i18n.tr("Command to run on your system"),
      )
      if (arguments.isNotEmpty()) {
        Column(dimensions = (-2).unit) {
          // The index is captured per field, so an edit to the third field calls setArgument(2,
          // new) and replaces only that entry.
          arguments.forEachIndexed { i, it ->
            ArgumentField(
              argument = it,
              onChange = { new -> viewModel.setArgument(i, new) }
            )
          }
        }
      }
      if (environmentVars.isNotEmpty()) {
        Row(elementAlign = Alignment.CenterVertically) {
          // The arrow icon is mirrored when the layout direction is right-to-left.
          Icon(iconRef = AllIconsKeys.Actions.Forward, tintColor = tint(-70), flipInRtl = layoutDirection == LayoutDirection.Rtl)
          Spacer(Modifier.weight(0.02f))
          Text(text = i18n.tr("Environment variables"))
          Spacer(Modifier.weight(1f))
        }
        // The editor receives the current list and reports changes through setSpecial; the whole
        // block is hidden while the list is empty.
        EnvironmentVarsEditor(environmentVars, viewModel::setSpecial)
      }
    }
    // The add button sits outside the card and is always shown, so a first variable can be added
    // even when the editor is hidden.
    AddEnvironmentVarButton(viewModel)
  }
}
