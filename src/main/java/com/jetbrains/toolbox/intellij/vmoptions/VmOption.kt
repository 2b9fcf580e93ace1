package com.jetbrains.toolbox.intellij.vmoptions

/**
 * One line of a .vmoptions file. [toString] gives the line as it is written back.
 */
sealed interface VmOption {
  /**
   * The size for [Xmx] ("2048m"), the property value for [System], the whole line otherwise.
   */
  val value: String

  /**
   * Matches by kind, not value: any two GC options match, any two Xmx options match, any two
   * Unknown options match, and System options match only by property name.
   */
  fun isSameAs(other: VmOption): Boolean {
    return when {
      this is GC && other is GC -> true
      this is Xmx && other is Xmx -> true
      this is Unknown && other is Unknown -> true
      this is System && other is System -> this.name == other.name
      else -> false
    }
  }

  interface Xmx : VmOption, Comparable<Xmx> {
    val bytes: Long
    fun inMegaBytes(): Int
  }

  interface GC : VmOption

  interface System : VmOption {
    val name: String
  }

  interface Unknown : VmOption

  companion object {
    private const val XMX_PREFIX = "-Xmx"
    private const val SYSTEM_PREFIX = "-D"

    /**
     * Reads one trimmed line: a valid "-Xmx" size, a "-Dname=value" property, a "-XX:+Use...GC"
     * collector; anything else (comments too) is kept as it is.
     */
    fun createVmOption(line: String): VmOption = when {
      line.startsWith(XMX_PREFIX) && XmxOptionImpl.isValidXmx(line) -> createXmxOption(line)
      line.startsWith(SYSTEM_PREFIX) && line.indexOf('=') > SYSTEM_PREFIX.length ->
        createSystemOption(line.substring(SYSTEM_PREFIX.length).substringBefore('='), line.substringAfter('='))
      line.startsWith("-XX:+Use") && line.endsWith("GC") -> GCOption(line)
      else -> UnknownOption(line)
    }

    /**
     * Takes the size with or without the "-Xmx" prefix.
     */
    fun createXmxOption(value: String): Xmx = XmxOptionImpl(value.removePrefix(XMX_PREFIX))

    fun createSystemOption(name: String, value: String): System = SystemOption(name.removePrefix(SYSTEM_PREFIX), value)
  }
}

private data class SystemOption(override val name: String, override val value: String) : VmOption.System {
  override fun toString(): String = "-D$name=$value"
}

private data class GCOption(override val value: String) : VmOption.GC {
  override fun toString(): String = value
}

private data class UnknownOption(override val value: String) : VmOption.Unknown {
  override fun toString(): String = value
}
