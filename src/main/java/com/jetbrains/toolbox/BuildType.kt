package com.jetbrains.toolbox

/** What kind of build this is, as [Build.type] derives it from the build's flags. */
sealed interface BuildType {
  data object Dev : BuildType
  data object DevPreview : BuildType
  data object Snapshot : BuildType
  data object Eap : BuildType
  data object Release : BuildType
}
