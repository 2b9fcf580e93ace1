/*
 * Holds one compile-time string constant inside a singleton object.
 */
package com.jetbrains.toolbox.rpc.compatibility

object RpcCompatibilityInfo {

  /**
   * Being const, this value is copied into code that reads it.
   */
  const val TOKEN = "f812d59a0aaf9ef99bfcc0a1c5cedf73167240d5680d37623bb7ec475683b065"

}
