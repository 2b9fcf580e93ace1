/*
 * Lists the navigation destinations and, in the nested Parameters enum, the argument keys a route
 * can carry. Neither enum holds properties, so each constant is identified only by its name and
 * its position.
 */
package com.jetbrains.toolbox.ui.navigation.route

enum class Route {
  Main,
  Settings,
  InstalledTool,
  NewAvailableTool,
  NewToolVersions,
  ThirdParty,
  KitchenSink,
  Recents,
  EndUserAgreement,
  LicenseAgreement,
  ProposeEnterpriseConfig,
  WhatsNewInAvailableTool,
  WhatsNewInInstalledTool,
  WhatsNewInApp,
  WhatsNewInCurrentApp,
  LeftoverIDEDirectories,
  FrontendToolsCleanup,
  ModalAction,
  Onboarding,
  Plugins,
  AvailablePlugin,
  Welcome,
  TestWhatsNew,
  RemoteDevProvider,
  RemoteDevEnvironment,
  Subscription,
  Rhizome;

  /**
   * Used as Route.Parameters; nothing here ties a key to a particular route, so any key can be
   * paired with any route.
   */
  enum class Parameters {
    Tab,
    NavigateBackOnLogin,
    ProviderId,
    ChannelId,
    EnvironmentId,
    ToolName,
    ToolId,
    BuildId,
    VersionName,
    LicenseAgreementContent,
    LicenseAgreementRequired,
    ConfigUrl,
    JoinAfter,
    DisplayForUpdate,
    ServiceId,
    NameAndVersion,
    WhatsNewContent,
    WhatsNewLinkUrl,
    WhatsNewLinkText,
    Message,
    InitialExpanded,
    PluginId,
    PluginName,
    SubscriptionId,
    RhizomeId
  }
}
