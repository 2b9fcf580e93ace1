// Stands in for the Jewel UI library's icon keys (org.jetbrains.jewel.ui.icons.AllIconsKeys): the keys its callers name, each the resource path of its icon.
package org.jetbrains.jewel.ui.icons

class IconKey(val path: String)

object AllIconsKeys {
  object Actions {
    val AddFile = IconKey("actions/addFile.svg")
    val ChevronLeft = IconKey("actions/chevronLeft.svg")
    val ChevronRight = IconKey("actions/chevronRight.svg")
    val Close = IconKey("actions/close.svg")
    val Copy = IconKey("actions/copy.svg")
    val Encoding = IconKey("actions/encoding.svg")
    val Execute = IconKey("actions/execute.svg")
    val QuickfixOffBulb = IconKey("actions/quickfixOffBulb.svg")
    val RemoveAll = IconKey("actions/removeAll.svg")
    val Share = IconKey("actions/share.svg")
  }

  object General {
    val ConfigurableDefault = IconKey("general/configurableDefault.svg")
    val Error = IconKey("general/error.svg")
    val GearPlain = IconKey("general/gearPlain.svg")
  }

  object Navigation {
    val Home = IconKey("navigation/home.svg")
  }

  object Vcs {
    val File = IconKey("vcs/file.svg")
    val Modified = IconKey("vcs/modified.svg")
  }
}
