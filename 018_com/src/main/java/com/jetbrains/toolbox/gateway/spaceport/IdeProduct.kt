/*
 * Lists the IDE products, each constant carrying its icon as raw bytes taken from IdeProductIcons.
 */
package com.jetbrains.toolbox.gateway.spaceport

/**
 * Being internal, the enum and its icons are visible only within this module.
 */
internal enum class IdeProduct(val icon: ByteArray) {
  CLION(IdeProductIcons.clion),
  FLEET(IdeProductIcons.fleet),
  GOLAND(IdeProductIcons.goland),
  IDEA(IdeProductIcons.idea),
  PHPSTORM(IdeProductIcons.phpstorm),
  PYCHARM(IdeProductIcons.pycharm),
  RIDER(IdeProductIcons.rider),
  RUBYMINE(IdeProductIcons.rubymine),
  RUSTROVER(IdeProductIcons.rustrover),
  WEBSTORM(IdeProductIcons.webstorm),
  VSCODE(IdeProductIcons.vsCode),
}
