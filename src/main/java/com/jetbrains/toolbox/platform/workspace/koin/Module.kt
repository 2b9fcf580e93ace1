/*
 * Builds the Koin module for the workspace platform by passing each of ten workspace, open-method,
 * request and status types to the same entity helper, one call per type.
 */
package com.jetbrains.toolbox.platform.workspace.koin

import com.jetbrains.app.workspaces.WorkspaceRootEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.air.AirWorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import com.jetbrains.toolbox.platform.workspace.visual.studio.VisualStudioWorkspaceEntity
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each argument is a companion object or an object declaration, because a bare type name used as a
 * value can only resolve to one of those in Kotlin.
 */
val platformWorkspaceModule: Module = module {
    entity(OpenMethodEntity)
    entity(RemoveWorkspaceRequest)
    entity(SetDefaultOpenMethodRequest)
    entity(SetWorkspaceFavoriteRequest)
    entity(WorkspaceEntity)
    // This is the only entry whose type comes from com.jetbrains.app.workspaces rather than the
    // platform workspace packages.
    entity(WorkspaceRootEntity)
    entity(WorkspaceOpenMethodEntity)
    entity(WorkspaceStatusEntity)
    entity(AirWorkspaceEntity)
    entity(VisualStudioWorkspaceEntity)
}
