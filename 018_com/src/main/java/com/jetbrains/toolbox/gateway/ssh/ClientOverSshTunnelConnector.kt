package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import java.net.URI

internal fun URI.addRemoteIdentity(devEnvironmentName: String): URI{
  // The greedy match strips everything through the last '@', so "u@x@host" becomes "host".
  val remoteIdentity = devEnvironmentName.replace(Regex("(.*)@"), "")
  return this.addFragmentParameter("remoteId", remoteIdentity)
}
