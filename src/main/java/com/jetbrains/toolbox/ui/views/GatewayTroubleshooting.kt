/*
 * Renders the troubleshooting panel for a dev environment. It shows the steps to try, an optional
 * connection-string block, clickable log file and directory paths, and a copyable line with build,
 * OS and CPU architecture. GatewayTroubleshooting loads the environment's features once per view
 * model. When exactly one Deployable feature is present, it shows a link that sets local dialog
 * state to open DialogChangeOS. That dialog writes each chosen target straight into the feature's
 * mutable deploy target. Cancel restores the starting value, and Connect redeploys and navigates
 * back.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import java.nio.file.Path
import okio.Path.Companion.toOkioPath
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle as localLinkStyle

/**
 * Only the end side gets one unit of padding; start, top and bottom stay at zero.
 */
private val troubleShootingPaddingValues = PaddingValues(
  start = 0.unit,
  top = 0.unit,
  end = 1.unit,
  bottom = 0.unit
)

@Composable
fun GatewayTroubleshooting(osIntegrationManager: OSIntegrationManager, environmentViewModel: DevEnvironmentViewModel) {
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current
  val showDialog = remember {
    mutableStateOf(false)
  }
  // The same string is both displayed and copied, so the clipboard text matches what the user
  // reads.
  val osAndVersion =
    "Toolbox App ${Build.buildNumber}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
  // Starts empty, so the first composition shows no change-target link until getFeatures returns.
  var features by remember { mutableStateOf<List<DevEnvironmentFeature>>(emptyList()) }
  val logDirectoryLinkStyle = LinkStyle(
    color = CrystalPalette.General.primaryText,
    hoveredColor = CrystalPalette.General.primaryText,
    textDecoration = TextDecoration.Underline,
  )

  // Keyed on the view model: passing a different view model reloads features, while ordinary
  // recompositions do not.
  LaunchedEffect(environmentViewModel) {
    features = environmentViewModel.getFeatures()
  }

  // singleOrNull gives null both when there is no Deployable feature and when there are two or
  // more, so the link and dialog stay hidden in either case.
  val isDeployable = features.filterIsInstance<DevEnvironmentFeature.Deployable>().singleOrNull()

  Divider(modifier = Modifier.padding(vertical = 1.unit))
  Column(modifier = Modifier.padding(troubleShootingPaddingValues)) {
    VerticalZebra(spacing = 1.unit) {
      Column {
        Text(i18n.tr("To troubleshoot, try the following steps:"))
        Text(i18n.tr("1. Check your internet connection"))
        if (isDeployable != null) {
          TaggedText(
            i18n.tr("2. Try to manually [link]change[/link] deploy target operating system"),
            onLinkClick = { showDialog.value = true }
          )
        }
      }
      environmentViewModel.additionalInformation?.let {
        // Matches on the key's raw value rather than translated text, and only the first matching
        // entry is used.
        val connectionStringValue: String? = it.entries.firstOrNull { (key, _) -> key.rawValue == "Connection string" }?.value
        if (connectionStringValue != null) {
          CodeBlock(connectionStringValue, "Connection information")
        }
      }
      Column {
        TaggedText(
          i18n.tr("If the problem persists, please report it in [link]YouTrack[/link]. Please attach the following:"),
          onLinkClick = { uriHandler.openUri(REPORT_ISSUE_URL) }
        )

        // The underlined primary-text style, identical when hovered, applies only to the log links
        // composed inside this block.
        CompositionLocalProvider(localLinkStyle provides logDirectoryLinkStyle) {
          GatewayTroubleshootingLinkContent(i18n, osIntegrationManager)
        }
        // The text takes its weight without filling, so a long line wraps in the space left beside
        // the copy button.
        Row(modifier = Modifier.width(IntrinsicSize.Max)) {
          Text(
            i18n.tr("• OS and version: ") + osAndVersion,
            modifier = Modifier.weight(1f, false)
          )
          CopyToClipboardButton(osAndVersion, "Copy Toolbox App version and OS to clipboard")
        }
      }
    }
    // The dialog needs the feature, so it renders nothing while isDeployable is null even if
    // showDialog is true.
    if (showDialog.value) {
      if (isDeployable != null) {
        DialogChangeOS(onDismiss = { showDialog.value = false }, isDeployable)
      }
    }
  }
}

@Composable
private fun DialogChangeOS(onDismiss: () -> Unit = {}, deployable: DevEnvironmentFeature.Deployable) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val selectOsItems = listOf(
    SelectItem(DeploymentTarget.AUTO, "Automatic detection"),
    SelectItem(DeploymentTarget.WINDOWS, "Windows"),
    SelectItem(DeploymentTarget.MACOS, "MacOS"),
    SelectItem(DeploymentTarget.LINUX, "Linux")
  )

  // Without a mutable deploy target the dialog renders nothing, although showDialog in the caller
  // stays true.
  val modifiableDeployTarget = deployable.currentDeployTarget ?: return

  val currentDeployTarget by modifiableDeployTarget.collectAsState()
  // Captured on the dialog's first composition, so later selections do not move the value that
  // Cancel restores.
  val initialDeployTarget = remember { modifiableDeployTarget.value }

  Dialog(
    "Connect", remember(deployable, navigator, onDismiss) {
      {
        // The selected target has already been written by Select, so Connect only triggers
        // redeploy(true), goes back, then closes the dialog.
        deployable.redeploy(true)
        navigator.back()
        onDismiss()
      }
    },
    dismissButton = "Cancel",
    onDismissAction = remember(modifiableDeployTarget, onDismiss) {
      {
        // Undoes picks made while open: choosing LINUX over AUTO and then pressing Cancel sets
        // AUTO again.
        modifiableDeployTarget.value = initialDeployTarget
        onDismiss()
      }
    }
  ) {
    Column {
      Text(i18n.tr("Change target operating system"), modifier = Modifier.padding(bottom = 2.unit), style = TextStyle(fontWeight = FontWeight.Bold))
      Row {
        Text("Operating system:", modifier = Modifier.padding(end = 1.unit))
        Select(
          items = selectOsItems,
          selectedValue = currentDeployTarget
        ) {
          // Each pick is written immediately, and collectAsState above recomposes Select with the
          // new value.
          modifiableDeployTarget.value = it
        }
      }
    }
  }
}

@Composable
private fun GatewayTroubleshootingLinkContent(i18n: I18n, osIntegrationManager: OSIntegrationManager) {
  Text(buildAnnotatedString {
    // The receiver string is the label and the argument is the path; each call appends one bullet
    // line.
    infix fun String.path(path: Path) {
      append("   • $this: ")
      // The two pushes are closed by the two pops below, so only the tab and path carry the
      // annotation and link, not the label.
      pushStringAnnotation(
        STRING_ANNOTATION_IGNORED_TAG,
        i18n.tr("Open $path")
      )
      // A click hands the path, converted to an okio Path, to the OS integration manager to open.
      pushLink(LinkAnnotation.Clickable( "", TextLinkStyles(), { osIntegrationManager.openPath(path.toOkioPath()) }))
      append("\t$path")
      pop()
      pop()
      appendLine()
    }
    "Gateway log files path".path(LOG_FILE)
    "Gateway log file".path(LogManager.getLogFilePath(LOG_FILE_NAME_PREFIX))
    "Gateway debug log file".path(LogManager.getDebugFilePath(LOG_FILE_NAME_PREFIX))
    "JetBrains Launcher Backend log files path".path(LOG_JBL_FILE)
    "JetBrains Launcher Backend log file".path(LogManager.getLogFilePath(LOG_PREFIX_JBL))
  })
}
