package com.jetbrains.toolbox.settings

/** The steps of the first-start wizard, in the order it shows them. */
enum class TechnicalOnboardingSteps {
  Welcome,
  EndUserAgreement,
  ProxySettings,
  IdeServicesSignIn,
  Configure,
}

/**
 * The hints shown once each (call-outs), in the order they come; [id] is what the storage keeps
 * for a step that was shown.
 */
enum class InformationalOnboardingSteps(val id: Int) {
  FirstIDEInstalled(0),
  AvailableTools(1),
  Services(2),
  ProjectsDetected(3),
  SpaceConnected(4),
}
