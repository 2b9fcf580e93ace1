package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.Os

interface ProcessRunnerEnvironment {

  /**
   * For the given process builder and OS this method should prepare the environment variables to use, based on [additionalEnvironment].
   */
  fun prepareUserEnvironment(builder: ProcessBuilder, os: Os, additionalEnvironment: Map<String, String>): Map<String, String>

  companion object {

    /**
     * The default implementation of this class does no checking or adaptation of the environment variables provided.
     */
    val DEFAULT = object : ProcessRunnerEnvironment {

      // Returns the same map it was given; builder and os are ignored, so nothing is added,
      // removed or checked here.
      override fun prepareUserEnvironment(builder: ProcessBuilder, os: Os, additionalEnvironment: Map<String, String>): Map<String, String> = additionalEnvironment

    }

  }

}
