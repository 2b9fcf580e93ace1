/*
 * Builds a two-step migration wizard in Compose: a welcome screen, then a progress screen driven
 * by the MigrationManager taken from a composition local. Migration keeps the saved step index and
 * hands it to MigrationWizard, which crossfades between step contents and gives each one a
 * WizardScope whose goForward moves to the next index, or calls done() on the last step. The
 * welcome step calls initialize() on entry, and the migration step calls migrate() shortly after
 * it appears. That step then reacts to each new manager state: Finished shows a snackbar and
 * advances, while Failed (or Idle with an error) reveals Try again and Skip buttons. Each tool row
 * shows its icon, name, version and a loader, success or failure badge.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.manager.Snackbar
import com.jetbrains.toolbox.manager.SnackbarMainColor
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.ui.components.WizardButton
import com.jetbrains.toolbox.ui.components.WizardHeader
import com.jetbrains.toolbox.ui.components.WizardScope
import com.jetbrains.toolbox.ui.components.DefaultWizardHorizontalPadding
import com.jetbrains.toolbox.ui.components.DefaultWizardTopPadding
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalMigrationManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Composes steps[stepIndex] directly, so stepIndex must be a valid index into steps; an empty list
 * or an out-of-range index throws when the content is looked up.
 */
@Composable
fun MigrationWizard(
  steps: List<MigrationWizardStepItem>,
  stepIndex: Int,
  onStepChanged: (Int) -> Unit,
  onFinished: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The scope is remembered once and reads the latest step index, so it isn't recreated with every index change;
  // recreating it would recompose the whole content, including the currently displayed step.
  val currentStepIndex by rememberUpdatedState(stepIndex)
  val wizardScope = remember {
    object : WizardScope {

      override fun goBack() {
        // Clamped at 0, so going back from the first step reports index 0 again rather than -1.
        onStepChanged(max(0, currentStepIndex - 1))
      }

      override fun goForward() {
        // With the two steps built in Migration, index 0 goes forward to 1, and index 1 (the
        // lastIndex) calls onFinished instead of changing the index; min only matters if the index
        // were already past lastIndex.
        when (currentStepIndex) {
          steps.lastIndex -> onFinished()
          else -> onStepChanged(min(steps.lastIndex, currentStepIndex + 1))
        }
      }
    }
  }
  Column(modifier.fillMaxSize()) {
    ViewTopSpacer(MaterialTheme.colors.background)
    // The top padding takes the dp value of DefaultWizardTopPadding, truncates it to Int and
    // passes it through withVerticalRatio, the same scaling every step uses for vertical sizes.
    Column(Modifier.padding(top = wizardScope.withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp).fillMaxSize()) {

      Column(Modifier.weight(1f).fillMaxWidth()) {
        // Keyed on stepIndex, so during a change the old and new step are both composed while they
        // fade; both receive the same wizardScope.
        Crossfade(
          targetState = stepIndex,
          animationSpec = defaultTween()
        ) {
          steps[it].content.invoke(wizardScope)
        }
      }
    }
  }
}

@Composable
private fun WelcomeStep(wizardScope: WizardScope) {
  val migrationManager = LocalMigrationManager.current
  val i18n = LocalI18n.current
  // When isWindowDistorted is true, the logo is drawn inline in the header text through the
  // toolbox-logo tag; otherwise a separate scaled image and spacer sit above a plain header.
  Column(Modifier.padding(horizontal = 4.unit, vertical = wizardScope.withVerticalRatio(40).dp), horizontalAlignment = Alignment.CenterHorizontally) {
    if (wizardScope.isWindowDistorted) {
      WizardHeader(wizardScope.wizardHeaderTextStyle) {
        TaggedText(
          text = "[icon]toolbox-logo[/icon] ${i18n.tr("Welcome to Toolbox App 2.0")}",
          textAlign = TextAlign.Center,
          tags = mapOf("toolbox-logo" to @Composable { Image(painterResource("toolbox.svg"), null) })
        )
      }
    }
    else {
      val icon = painterResource("toolbox.svg")
      Image(
        painter = icon,
        contentDescription = null,
        modifier = Modifier.size(wizardScope.withVerticalRatio(152).dp)
      )
      Spacer(Modifier.height(wizardScope.withVerticalRatio(60).dp))
      WizardHeader(i18n.tr("Welcome to Toolbox App 2.0"), style = wizardScope.wizardHeaderTextStyle)
    }
    Spacer(Modifier.height(wizardScope.withVerticalRatio(24).dp))
    // The 13sp style covers only the welcome text; the button below is outside this provider and
    // keeps its own style.
    CompositionLocalProvider(LocalTextStyle provides TextStyle(fontSize = 13.sp, lineHeight = 19.sp)) {
      if (wizardScope.isWindowDistorted) {
        // In the distorted layout the text scrolls inside the weighted space. Otherwise a weighted
        // Spacer after the text fills the rest, pushing the button to the bottom.
        ScrollableColumn(Modifier.weight(1f)) {
          WelcomeText(wizardScope)
        }
      }
      else {
        WelcomeText(wizardScope)
        Spacer(Modifier.weight(1f))
      }
    }
    WizardButton(
      text = i18n.tr("Migrate tools"),
      onClick = { wizardScope.goForward() }
    )
  }
  // Keyed on Unit, so initialize() runs once each time this step enters composition, including a
  // return to it through the crossfade.
  LaunchedEffect(Unit) {
    migrationManager.initialize()
  }
}

@Composable
private fun WelcomeText(wizardScope: WizardScope) {
  val linkHandler = LocalUriHandler.current
  val i18n = LocalI18n.current
  VerticalZebra(
    spacing = wizardScope.withVerticalRatio(16).dp, modifier = Modifier.padding(
      horizontal = 0.5.unit
    )
  ) {
    // The [url] tag turns its part of the text into a link; onClick receives the tag's target and
    // opens it with the platform URI handler.
    TaggedText(
      text = i18n.tr("This version introduces [url]https://jb.gg/tbx-2-0|significant changes[/url] " +
      "to how your tools are managed and stored. Because of this, " +
      "your tools will now be migrated. This can take several minutes depending " +
      "on how many tools you have."),
      onClick = { linkHandler.openUri(it) }
    )
    Text(i18n.tr("IMPORTANT: close all your tools before proceeding with the update."))
    Text(i18n.tr("This action cannot be undone."), Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
  }
}

@Composable
private fun MigrationStep(wizardScope: WizardScope) {
  val migrationManager = LocalMigrationManager.current
  val snackbarManager = LocalSnackbarManager.current
  val i18n = LocalI18n.current

  // Successful tools fade over 1250 while their row shrinks over 1500, so the row collapses
  // slightly after it becomes invisible.
  val migratedToolExitTransition = fadeOut(defaultTween(duration = 1250)) + shrinkVertically(fastTween(duration = 1500))
  val migrationStatus by migrationManager.state.collectAsState()

  // Both flags are saveable, so the failed header and the footer survive recreation of this
  // screen. Each new state still sets them again through the effect below.
  var isMigrationFailed by rememberSaveable { mutableStateOf(false) }
  var isFooterVisible by rememberSaveable { mutableStateOf(false) }

  Column() {
    Box {
      // The two headers are stacked in one Box and cross-fade on isMigrationFailed, so only one
      // shows at a time.
      FastFadeInOut(!isMigrationFailed) {
        WizardHeader(i18n.tr("Migrating Your Tools\u2026"),
                     Modifier.padding(horizontal = DefaultWizardHorizontalPadding),
                     style = wizardScope.wizardHeaderTextStyle)
      }
      FastFadeInOut(isMigrationFailed) {
        WizardHeader(i18n.tr("Could Not Migrate Tools"),
                     Modifier.padding(horizontal = DefaultWizardHorizontalPadding),
                     style = wizardScope.wizardHeaderTextStyle)
      }
    }
    // Alpha goes to 0 when there is no status text, fading the row out; requiredHeightIn keeps its
    // height so the list below does not jump.
    val statusAlpha by animateFloatAsState(targetValue = if (migrationStatus.status.text == null) 0f else 1f,
                                           animationSpec = fastTween())
    MigrationStatus(Modifier.requiredHeightIn(5.unit).padding(top = wizardScope.withVerticalRatio(8).dp, start = DefaultWizardHorizontalPadding,
                                                              end = DefaultWizardHorizontalPadding).alpha(statusAlpha))

    ScrollableColumn(Modifier.weight(1f)) {
      VerticalZebra(
        spacing = wizardScope.withVerticalRatio(12).dp, modifier = Modifier.padding(
          horizontal = DefaultWizardHorizontalPadding
        )
      ) {
        migrationStatus.tools.forEach {
          // Only a tool that succeeded and cannot be updated gets the fade-and-shrink exit; every
          // other tool uses ExitTransition.None.
          val toolExitTransition = if (MigrationManager.ToolMigrationStatus.Success == it.status && !it.canBeUpdated)
            migratedToolExitTransition
          else
            ExitTransition.None
          // Keyed by feed item id, so each row keeps its own animation state when the tool list
          // changes order or size.
          key(it.localFeedItem.id) {
            FastFadeInOut(exit = toolExitTransition) {
              MigrationItem(it)
            }
          }
        }
      }
    }

    FastFadeInOut(isFooterVisible,
                  enter = fastEnterTransition + slideInVertically(fastTween()) { it },
                  exit = fastExitTransition + slideOutVertically(fastTween()) { it }) {
      Row(
        Modifier.padding(vertical = wizardScope.withVerticalRatio(40).dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Center
      ) {
        // Both buttons are enabled only in Idle or Failed, so neither can be pressed while a
        // migration step is in progress.
        val buttonsAreEnabled = migrationStatus.status.step.let {
          it == MigrationManager.MigrationStep.Idle || it == MigrationManager.MigrationStep.Failed
        }
        WizardButton(text = i18n.tr("Try again"),
                     onClick = {
                       isMigrationFailed = false
                       migrationManager.migrate()
                     },
                     isEnabled = buttonsAreEnabled
        )
        Spacer(Modifier.width(2.5.unit))
        WizardButton(i18n.tr("Skip"),
                     false,
                     onClick = {
                       migrationManager.done()
                     },
                     isEnabled = buttonsAreEnabled
        )
      }
    }

    // Runs once per entry into composition: after a 150 ms delay, the first migrate() call starts.
    LaunchedEffect(Unit) {
      delay(150)
      migrationManager.migrate()
    }
    // Keyed on the whole state object, so every new state cancels and restarts this block. If
    // another state arrives within the 500 ms wait after Finished, goForward for that Finished
    // state never runs.
    LaunchedEffect(migrationStatus) {
      when (migrationStatus.status.step) {
        MigrationManager.MigrationStep.Finished -> {
          isMigrationFailed = false
          isFooterVisible = false
          delay(500)
          // Launched in GlobalScope rather than the effect's scope, so showing the snackbar is not
          // cancelled when goForward leaves this step.
          GlobalScope.launch {
            snackbarManager.showSnackbar(Snackbar("Installed tools migrated", color = SnackbarMainColor.SUCCESS))
          }
          // This is the last step, so goForward ends in MigrationWizard's onFinished, which calls
          // migrationManager.done().
          wizardScope.goForward()
        }
        MigrationManager.MigrationStep.Failed, MigrationManager.MigrationStep.Idle -> {
          // An Idle state counts as a failure only when isError is set; a plain Idle leaves the
          // flags unchanged.
          if (migrationStatus.status.step == MigrationManager.MigrationStep.Failed || migrationStatus.status.isError) {
            isMigrationFailed = true
            isFooterVisible = true
          }
        }
        else -> {}
      }
    }
  }
}

@Composable
private fun MigrationStatus(modifier: Modifier = Modifier) {
  val migrationManager = LocalMigrationManager.current
  val migrationStatus by migrationManager.state.collectAsState()
  Box(modifier) {
    HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
      // Nothing is shown when the text is null. When isError is set, the text uses the theme's
      // error color instead of secondary text.
      migrationStatus.status.text?.let { statusText ->
        if (migrationStatus.status.isError) {
          Text(statusText, color = MaterialTheme.colors.error)
        }
        else {
          SecondaryText(statusText)
        }
      }
      // The spinner appears only during the Preprocessing step, next to any status text.
      if (migrationStatus.status.step == MigrationManager.MigrationStep.Preprocessing) {
        Loader()
      }
    }
  }
}

@Composable
fun Migration() {
  // Order defines the indices used by MigrationWizard: 0 is the welcome step and 1, the last, is
  // the migration step.
  val steps = rememberSaveable {
    listOf(
      MigrationWizardStepItem(
        content = { wizardScope ->
          WelcomeStep(wizardScope)
        }
      ),
      MigrationWizardStepItem(
        content = { MigrationStep(it) }
      )
    )
  }
  var currentStepIndex by rememberSaveable {
    mutableStateOf(0)
  }
  val migrationManager = LocalMigrationManager.current
  MigrationWizard(
    steps = steps,
    stepIndex = currentStepIndex,
    onStepChanged = {
      currentStepIndex = it
    },
    onFinished = {
      migrationManager.done()
    }
  )
}

@Composable
private fun MigrationItemStatus(tool: MigrationManager.Tool, modifier: Modifier = Modifier) {

  // All three badges share one end-aligned Box, and each fades on its own status. A status other
  // than Processing, Success or Failure shows none of them.
  Box(modifier, contentAlignment = Alignment.CenterEnd) {
    FadeInOut(isVisible = tool.status == MigrationManager.ToolMigrationStatus.Processing) {
      Loader()
    }
    FadeInOut(isVisible = tool.status == MigrationManager.ToolMigrationStatus.Success) {
      MigrationStatus.Success()
    }
    FadeInOut(isVisible = tool.status == MigrationManager.ToolMigrationStatus.Failure) {
      // A failure with no error text still shows the badge, with an empty message.
      MigrationStatus.Failure(tool.error ?: "")
    }
  }
}

@Composable
private fun MigrationItem(tool: MigrationManager.Tool) {

  val toolInfo = tool.localFeedItem.feedItem

  Row(
    Modifier.fillMaxWidth().padding(vertical = 1.unit)
  ) {
    // The icon comes from the feed item's data URL, with an empty content description.
    ImageFromDataUrl(toolInfo.icon, "", Modifier.size(6.unit))

    Spacer(Modifier.width(1.unit))
    Column(Modifier.weight(1F)) {
      Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
        // A custom name, when set, replaces the feed item's name.
        Text(tool.customName ?: toolInfo.name, Modifier.weight(1f),
             style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.width(0.5.unit))
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          MigrationItemStatus(tool, modifier = Modifier.heightIn(min = 3.unit))
        }
      }

      Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
        SecondaryText(toolInfo.version, textStyle = MaterialTheme.typography.body2)
      }
    }
  }
}
