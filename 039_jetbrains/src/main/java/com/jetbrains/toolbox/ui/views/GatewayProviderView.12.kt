/*
 * Renders the status area under a remote environment card: the localized description or error text
 * with optional details, provisioning progress and action buttons, then a notice for tools with
 * ready updates and a low-resources warning. Each block sits in its own FadeInOut, so it animates
 * in and out as its condition changes. The shown description lives in local state that starts from
 * the environment's error or description and is then rewritten by a LaunchedEffect keyed on
 * environment.description, which can run a countdown or an endless dot animation.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

@Composable
private fun EnvironmentDescription(
  environment: RemoteEnvironmentViewState,
  environmentStatus: ConnectionStatus,
  installedTools: List<InstalledToolViewState>,
  modifier: Modifier = Modifier,
  openEnvironment: (Any?, String) -> Unit,
  onRestartRequest: () -> Unit,
  onShowMoreInfoRequest: () -> Unit,
) {
  val i18n = LocalI18n.current

  // Only Error descriptions produce text here: an EnvironmentError supplies its own localized
  // message, while any other throwable becomes a generic message built from its class name, for
  // example "Fatal error: IllegalStateException".
  val errorDescription = (environment.description as? EnvironmentDescription.Error)
    ?.error
    ?.let { e ->
      when (e) {
        is EnvironmentError -> e.localized
        else -> "Fatal error: {{exception}}".trl(
          "exception" to e.javaClass.simpleName
        )
      }
    }?.let { localize(it, i18n) }

  // The remembered value is only the starting text, because remember has no key here; every later
  // change arrives through the LaunchedEffect at the end of this function.
  var description by remember { mutableStateOf(errorDescription ?: environment.description.description?.let { localize(it, i18n) }) }

  EnvironmentBandwidthIndicator(environment)

  // True when description is null or empty, so both cases hide the block.
  val descriptionEmpty = description?.isEmpty() != false

  FadeInOut(
    value = !descriptionEmpty,
    modifier = modifier.fillMaxWidth(),
    transitionIn = defaultVerticalExpandTransition,
    transitionOut = defaultVerticalShrinkTransition,
  ) {

    // Content can still be composed while the block fades out, so this guard returns early on null
    // or empty text; it is also what makes the description!! below hold.
    if (description.isNullOrEmpty()) return@FadeInOut

    Column {
      @Suppress("HardCodedStringLiteral")
      Text(
        text = description!!,
        modifier = Modifier.wrapContentHeight().fillMaxWidth().testTag("description"),
        fontSize = 11.sp,
        lineHeight = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (0.23).sp,
        color = if (environment.description is EnvironmentDescription.Error) Error else SecondaryText,
        textAlign = TextAlign.Start,
      )

      // Localizable details are translated and other details are shown as their raw value; the
      // SelectionContainer lets the user select the text.
      val detailsText = environment.description?.details?.let { details ->
        when (details) {
          is TranslatableValue.Localizable -> localize(details, i18n)
          else -> details.value
        }
      }

      if (!detailsText.isNullOrEmpty()) {
        Spacer(Modifier.height(8.dp))
        SelectionContainer {
          TextArea(
            text = detailsText,
            modifier = Modifier.fillMaxWidth().testTag("details"),
            enabled = true,
          )
        }
      }

      // Progress takes the same error or secondary colour as the description text.
      environment.sshConnectionProvisioningProgress?.let { (processObject, status) ->
        ProvisioningProgress(
          processObject,
          status,
          color = if (environment.description is EnvironmentDescription.Error) Error else SecondaryText,
        )
      }

      // These three conditions are the same ones that start the restart countdown in the
      // LaunchedEffect, so the button and the countdown appear together.
      if (environment.description is EnvironmentDescription.UpdateInProgress &&
        (environment.description as EnvironmentDescription.UpdateInProgress).update.isReadyToApply &&
        environment.environmentState == EnvironmentVisibleState.Deletion
      ) {
        Spacer(Modifier.height(12.dp))
        ExpandibleButton(
          icon = Icons.Check,
          iconColor = FillSuccess,
          onClick = { onRestartRequest() },
          modifier = Modifier
            .padding(vertical = 2.dp)
            .testTag("update_in_progress:restart"),
          name = "Restart now".trl(),
        )
      }

      // The button appears only when the action label localizes to non-empty text; on click,
      // needUpdateDialog decides between asking for more information and requesting a restart.
      if (!environment.description?.actionRequest?.action?.localized?.localizeWithMnemonic(i18n).isNullOrEmpty()) {
        Spacer(Modifier.height(12.dp))
        ExpandibleButton(
          icon = Icons.Restart,
          iconColor = FillPrimary,
          onClick = {
            val action = environment.description!!.actionRequest!!.action
            if (action.needUpdateDialog) {
              onShowMoreInfoRequest()
            } else {
              onRestartRequest()
            }
          },
          modifier = Modifier.padding(vertical = 2.dp).testTag("action:restart"),
          name = environment.description!!.actionRequest!!.action.localized.localizeWithMnemonic(i18n),
        )
      }
    }
  }

  // A tool counts only when its update is ready to apply and the tool is idle.
  val updatableTools = installedTools.filter { it.updateItem?.isReadyToApply == true && it.isIdle }

  FadeInOut(
    value = (updatableTools.isNotEmpty() && environmentStatus.isActive),
    modifier = modifier.fillMaxWidth(),
    transitionIn = defaultVerticalExpandTransition,
    transitionOut = defaultVerticalShrinkTransition,
  ) {
    // With five tools the plural form gets count 5 - 2 = 3 and reads "Update available for A, B,
    // and 3 more", where A and B are the first two names.
    val message = when (updatableTools.size) {
      0 -> i18n.tr("No updates available")
      1 -> i18n.tr("Update available for {{tool}}  [link]View[/link]", "tool" to updatableTools[0].name)
      2 -> i18n.tr("Update available for {{tool1}} and {{tool2}}  [link]View[/link]", "tool1" to updatableTools[0].name, "tool2" to updatableTools[1].name)
      else -> i18n.trn(
        "Update available for {0}, {1}, and 1 more  [link]View[/link]",
        "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
        updatableTools.size - 2,
        *arrayOf(updatableTools[0].name, updatableTools[1].name, updatableTools.size - 2)
      )
    }

    TaggedText(
      string = message,
      linkTagClicked = remember(openEnvironment) {
        { link: String ->
          openEnvironment(null, link)
        }
      }
    )
  }

  // Shown while lowResourcesWarning is set, and the content receives that warning to build its
  // title text.
  FadeInOut(
    value = environment.lowResourcesWarning,
    modifier = modifier.fillMaxWidth(),
    transitionIn = defaultVerticalExpandTransition,
    transitionOut = defaultVerticalShrinkTransition,
  ) { warning ->
    TaggedText(
      string = i18n.tr(
        "{{warningMessageText}}  [link]Details[/link]",
        "warningMessageText" to localize(warning.title, i18n),
      ),
      linkTagClicked = remember(openEnvironment) {
        { link: String -> openEnvironment(null, link) }
      }
    )
  }

  // Whenever environment.description changes, the previous coroutine is cancelled and this block
  // starts again, which also stops a running provisioning loop.
  LaunchedEffect(environment.description) {
    // An error takes priority over every other description kind.
    if (errorDescription != null) {
      description = errorDescription
      return@LaunchedEffect
    }

    when (environment.description) {
      is EnvironmentDescription.UpdateInProgress -> {
        // Both early returns mirror the restart-button condition, so the countdown runs only for a
        // ready update while the state is Deletion.
        if (!((environment.description as EnvironmentDescription.UpdateInProgress).update.isReadyToApply)) return@LaunchedEffect
        if (environment.environmentState != EnvironmentVisibleState.Deletion) return@LaunchedEffect

        countDown(
          "Update is in progress. Will be restarted automatically in {{seconds}} seconds",
          "Update is in progress. Will be restarted automatically in {{seconds}} second",
          "seconds",
          4,
          2
        ) {
          // The callback clears the description when it receives 0 and shows the received value
          // otherwise.
          if (it == 0) {
            description = null
          } else {
            description = it
          }
        }
      }
      is EnvironmentDescription.Provisioning -> {
        // Each cycle recomputes the text and appends one dot three times, then blanks it once:
        // counts 1, 2 and 3 show "text.", and count 4 shows "" and resets to 0. The blank hides
        // the block, so it blinks every 2.4 seconds.
        var dotCount = 0
        while (true) {
          val updatedDescription = (environment.description?.description?.let { localize(it, i18n) } ?: "") + "."
          description = if (++dotCount <= 3) updatedDescription else ""

          if (dotCount > 3) dotCount = 0

          delay(600)
        }
      }
      is EnvironmentDescription.Hidden, is EnvironmentDescription.None -> {
        // Hidden and None clear the text, which fades the description block out.
        description = null
      }
      else -> {
        // Any other description kind shows its localized text, or hides the block when there is
        // none.
        description = environment.description?.description?.let { localize(it, i18n) }
      }
    }
  }
}

/**
 * Shows the hint's description as plain text, tagged "Hint" for tests.
 */
@Composable
fun EnvironmentHintDescription(hint: EnvironmentHintViewState) {
  Text(hint.description, modifier = Modifier.testTag("Hint"))
}
