package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.PortRange

/**
 * These are shared constants, created once when the object is first accessed.
 */
object SshDefaults {

  /**
   * The dynamic and/or private port range, 49152 through 65535.
   */
  val defaultDynamicForwardingPortRange = PortRange(49152, 65535)

}
