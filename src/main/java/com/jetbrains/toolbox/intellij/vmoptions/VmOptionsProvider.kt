package com.jetbrains.toolbox.intellij.vmoptions

/**
 * Read access to the options of one .vmoptions file, in file order.
 */
interface VmOptionsProvider {
  val options: List<VmOption>
  val xmx: VmOption.Xmx?

  /**
   * Takes the name with or without the "-D" prefix; null when the property is not set.
   */
  fun getSystemProperty(property: String): VmOption?
}
