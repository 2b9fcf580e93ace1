package com.jetbrains.toolbox.fileAssociationsWindows

/**
 * Three states, so apps registered under the previous location can be told apart from unregistered
 * ones.
 */
enum class OpenableAppRegistration {
  FULL,
  /**
   * To be used during a transition period to differentiate what is registered by TbA
   * and what isn't. We need it to handle prompting.
   *
   * The previous registration location is never modified, so after an update some of the apps
   * may still be set as default with their data in the old location, while the newly installed
   * ones are kept under the Registry entries for the current version.
   */
  PARTIAL,
  NOT_REGISTERED_AT_ALL
}
