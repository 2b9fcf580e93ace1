/*
 * Supplies, on demand, the version of the build resolved for an entry's installation, blocking the
 * calling thread until the lookup finishes.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.ToolDescriptor
import com.jetbrains.toolbox.install.resolveBuild
import com.jetbrains.toolbox.model.ToolEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * Both refs are read when invoked, so their current contents are used rather than those held at
 * construction.
 */
internal class BlockingSupplier(private val registry: SessionRegistry, private val clientRef: Ref.ObjectRef<ToolEntry>, private val providerRef: Ref.ObjectRef<ToolDescriptor>) : () -> String? {

    override fun invoke(): String? = fetchVersion()

    fun fetchVersion(): String? = runBlocking {
        // Returns null when no installation is found, and also when resolveBuild yields no build.
        val installation = clientRef.element.findInstallation() ?: return@runBlocking null
        installation.resolveBuild(
            providerRef.element,
            SessionRegistry.getCatalog(registry),
            SessionRegistry.getSettingsManager(registry)
        )?.version
    }
}
