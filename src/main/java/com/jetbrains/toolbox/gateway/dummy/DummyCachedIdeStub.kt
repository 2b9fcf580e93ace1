package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub

/**
 * The one IDE the manual dummy environment lists beside its projects (product code "IU"); whether it
 * runs is not known.
 */
class DummyCachedIdeStub : CachedIdeStub {
    override val productCode: String = "IU"

    override fun isRunning(): Boolean? = null
}
