/*
 * Builds a Koin module, held in a top-level value, whose definition block passes seven workspace
 * entity and request objects to entity, one call each.
 */
package com.jetbrains.toolbox.platform.workspace.koin

import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import org.koin.dsl.module

val platformWorkspaceModule =
    module {
        entity(OpenMethodEntity)

        // The three request objects come next, then the remaining workspace entities, including
        // WorkspaceStatusEntity, which is imported from the requests package.
        entity(RemoveWorkspaceRequest)
        entity(SetDefaultOpenMethodRequest)
        entity(SetWorkspaceFavoriteRequest)
        entity(WorkspaceEntity)
        entity(WorkspaceOpenMethodEntity)
        entity(WorkspaceStatusEntity)
    }
