/*
 * Shows one-time onboarding callouts at fixed places in the UI, using the onboarding manager and
 * translator taken from composition locals. Each OnboardingCallout hides itself once informational
 * onboarding is finished or its step id is already processed. Otherwise it registers its step as
 * unprocessed and shows only while it is the first unprocessed step in its context. Saving the
 * step through either close path, or through saveStep in the content, marks it processed, so the
 * next step in that context can appear. The other composables fix the step, placement and
 * translated text for particular screens.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOnboardingManager

import kotlinx.coroutines.launch

import org.jetbrains.crystal.ArrowAlignment
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.CalloutAlignment
import org.jetbrains.crystal.Callout
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun OnboardingCallout(
  step: InformationalOnboardingSteps,
  calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
  arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
  offset: DpOffset = DpOffset.Unspecified,
  header: String? = null,
  content: @Composable OnboardingCalloutScope.() -> Unit,
) {
  val onboardingManager = LocalOnboardingManager.current
  val i18n = LocalI18n.current

  // Remembered without keys, so this scope keeps the manager and step seen on first composition
  // for as long as this call site stays composed.
  val contentScope = remember {
    object : OnboardingCalloutScope {
      override fun saveStep() {
        onboardingManager.saveProcessedInformationalStep(step)
      }
    }
  }

  // These early returns also skip the LaunchedEffect below, so a step is never registered once
  // onboarding is finished or the step is already processed.
  val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()
  if (informationalOnboardingFulfilled) {
    return
  }

  val fulfilledSteps by onboardingManager.processedInformationalSteps.collectAsState()
  if (fulfilledSteps.contains(step.id)) {
    return
  }

  // Registration order within a context decides visibility: if steps A and B share a context and A
  // registered first, B stays hidden until A is saved and drops out of this list.
  val nextStepForContext = onboardingManager.unprocessedInformationalSteps.collectAsState().value
    .firstOrNull { it.context == step.context }

  // Remembered so that Callout and the button get the same lambda instance on every recomposition.
  val saveStep = remember { { contentScope.saveStep() } }

  //only the first registered step of this context is shown; dismissing it saves the step so it isn't shown again
  if (nextStepForContext == step) {
    // The same saveStep is handed to Callout and to the "Got it" button, so either way of closing
    // saves the step.
    Callout(
      saveStep,
      calloutAlignment,
      arrowAlignment,
      offset,
      header = header?.let { { Text(header) } },
      footer = {
        Button(i18n.tr("Got it"), saveStep)
      },
      content = {
        contentScope.content()
      }
    )
  }

  // Runs after composition and again only when step changes. A new step can match
  // nextStepForContext only after the manager's unprocessed list updates and triggers a
  // recomposition.
  LaunchedEffect(step) {
    onboardingManager.registerUnprocessedInformationalStep(step)
  }
}

@Composable
fun OnboardingCallout(
  step: InformationalOnboardingSteps,
  calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
  arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
  offset: DpOffset = DpOffset.Unspecified,
  header: String? = null,
  text: String,
) {
  // Convenience overload for callouts whose content is a single plain text.
  OnboardingCallout(step, calloutAlignment, arrowAlignment, offset, header) {
    Text(text)
  }
}

@Composable
fun FirstIDEInstalledCallout() {
  val i18n = LocalI18n.current
  OnboardingCallout(
    InformationalOnboardingSteps.FirstIDEInstalled,
    CalloutAlignment.Bottom,
    ArrowAlignment.End,
    header = i18n.tr("Your first tool is installed"),
    text = i18n.tr("Click a tool to launch it. Use the menu to configure your tool, install other versions, and more."),
  )
}

@Composable
fun AvailableToolsCallout() {
  val i18n = LocalI18n.current
  OnboardingCallout(
    InformationalOnboardingSteps.AvailableTools,
    CalloutAlignment.Bottom,
    ArrowAlignment.Start,
    offset = DpOffset(0.dp, 0.75.unit),
    header = i18n.tr("Find your tool"),
    text = i18n.tr("Click a tool to learn more about its features, supported languages and technologies, or install other versions."),
  )
}

@Composable
fun ServicesCallout() {
  val i18n = LocalI18n.current
  OnboardingCallout(
    InformationalOnboardingSteps.Services,
    CalloutAlignment.Bottom,
    ArrowAlignment.Center,
    offset = DpOffset(0.dp, 1.unit),
    header = i18n.tr("New Services tab"),
    text = i18n.tr("Access JetBrains team tools right from {{appName}}. Datalore and Space are already here. More applications are coming.",
                   "appName" to "Toolbox App"),
  )
}

@Composable
fun ProjectsDetectedCallout() {
  val i18n = LocalI18n.current
  OnboardingCallout(
    InformationalOnboardingSteps.ProjectsDetected,
    CalloutAlignment.Bottom,
    ArrowAlignment.Start,
    offset = DpOffset(0.dp, 1.unit),
    header = i18n.tr("Projects available now"),
    text = i18n.tr("Find your recent projects in this tab. Click a project to open it in your IDE."),
  )
}


@Composable
fun SpaceConnectedCallout(
  projectsAvailable: Boolean,
  openInBrowser: Boolean,
  onBrowseProjectsRequest: (Boolean) -> Unit,
) {
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  OnboardingCallout(
    InformationalOnboardingSteps.SpaceConnected,
    CalloutAlignment.Bottom,
    ArrowAlignment.Start,
    header = i18n.tr("Space is connected")
  ) {
    // With both flags true, the text gets the "browse" link. With openInBrowser alone, it gets the
    // "in-browser" url. Otherwise it gets the launch text with the "browse" link.
    val text = when {
      openInBrowser && projectsAvailable -> i18n.tr("Click a Space instance to open it in your browser. Access your favorite Space [link]browse|projects[/link] from {{appName}}.",
                                                    "appName" to "Toolbox App")
      openInBrowser -> i18n.tr("Click a Space instance to open it in your browser. Add [url]in-browser|projects[/url] to favorites in Space to access them from {{appName}}.",
                               "appName" to "Toolbox App")
      else -> i18n.tr("Click a Space instance to launch the Space application. Access your favorite Space [link]browse|projects[/link] from {{appName}}.",
                      "appName" to "Toolbox App")
    }

    // Any clicked link first saves the step, which closes the callout. The callback then receives
    // true only for the "in-browser" id and false for "browse".
    TaggedText(
      text,
      onLink = { link ->
        scope.launch {
          saveStep()
          onBrowseProjectsRequest(link == "in-browser")
        }
      }
    )
  }
}
