/*
 * Records install, update and skip events by copying values into injected event loggers, and
 * offers a lookup of local entries by their activation data. Each private method fills the fields
 * of one logger inside its logVararg block. The four loggers are the only state, and the methods
 * need no particular call order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

class ApplicationManagerImpl(
    private val logSkipUpdate: LogSkipUpdate,
    private val logUpdateTool: LogUpdateTool,
    private val logUpdateLocalTool: LogUpdateLocalTool,
    private val logInstallTool: LogInstallTool,
) : ApplicationManager, ProtocolHandler {

    /**
     * The product comes from item, while the from and to builds come from the installed root item
     * and the skipped remote item.
     */
    private fun skipUpdate(item: LocalFeedItem, local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
        logSkipUpdate.logVararg {
            product = item.applicationType
            from = local.rootItem.build
            to = skipItem.build
        }
    }

    /**
     * A null result is passed through unchanged, as are the stage text and the external-trigger
     * flag.
     */
    private fun logInstallTool(
        id: Int,
        tool: ApplicationType,
        stage: String,
        build: Build,
        result: String?,
        externalTrigger: Boolean
    ) {
        logInstallTool.logVararg {
            this.id = id
            product = tool
            this.stage = stage
            this.build = build
            this.result = result
            this.externalTrigger = externalTrigger
        }
    }

    /**
     * Both the patch details and the result may be null. The update-all and auto-update flags are
     * recorded separately.
     */
    private fun logUpdateTool(
        id: Int,
        tool: ApplicationType,
        stage: String,
        fromBuild: Build,
        toBuild: Build,
        isUpdateAll: Boolean,
        isAutoUpdate: Boolean,
        result: String?,
        patch: String?
    ) {
        logUpdateTool.logVararg {
            this.id = id
            product = tool
            this.stage = stage
            from = fromBuild
            to = toBuild
            updateAll = isUpdateAll
            autoUpdate = isAutoUpdate
            this.result = result
            patchDetails = patch
        }
    }

    /**
     * Unlike logUpdateTool, this logs old and new builds with no auto-update flag or patch
     * details.
     */
    private fun logUpdateLocalTool(
        id: Int,
        tool: ApplicationType,
        stage: String,
        oldBuild: Build,
        newBuild: Build,
        isUpdateAll: Boolean,
        result: String?,
    ) {
        logUpdateLocalTool.logVararg {
            this.id = id
            product = tool
            this.stage = stage
            old = oldBuild
            new = newBuild
            updateAll = isUpdateAll
            this.result = result
        }
    }

    /**
     * A null activation or dominates list counts as no match, and an empty input gives an empty
     * list. For example, dominates ["idea"] matches a type whose value is "IDEA".
     */
    companion object {
        // Keeps the entries whose activation lists the given application type as dominated (case-insensitive).
        fun findDominatingActivationItem(
            items: List<ApplicationManagerModelLocalEntry>,
            applicationType: ApplicationType
        ): List<ApplicationManagerModelLocalEntry> =
            items.filter { localItem ->
                localItem.localItem.feedItem.activation?.dominates?.any { applicationType.value.equals(it, ignoreCase = true) } ?: false
            }
    }

}
