package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.RemoteProject
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertSame

class CustomLaunchServiceImplTest {
    @Test
    fun `a plugin's environment id is registered under the full project environment id`() {
        val global = GlobalLaunchServiceImpl()
        val plugin = CustomLaunchServiceImpl(DevEnvironmentProviderId("prov"), global)
        val provider = object : CustomLaunchService.Provider {
            override val name = "Launcher"
            override val icon: ImageId? = null
        }
        plugin.addProvider("env1", provider)
        assertSame(provider, global.getProvider(RemoteProject.EnvironmentId("prov:env1")))
        assertNull(global.getProvider(RemoteProject.EnvironmentId("env1")))
        plugin.removeProvider("env1")
        assertNull(plugin.getProvider(RemoteProject.EnvironmentId("prov:env1")))
    }
}
