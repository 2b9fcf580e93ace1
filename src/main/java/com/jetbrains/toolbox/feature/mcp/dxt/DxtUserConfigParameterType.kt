/*
 * Lists the kinds of value a user configuration parameter may take.
 */
package com.jetbrains.toolbox.feature.mcp.dxt

enum class DxtUserConfigParameterType  {
  STRING, NUMBER, BOOLEAN, DIRECTORY, FILE
}
