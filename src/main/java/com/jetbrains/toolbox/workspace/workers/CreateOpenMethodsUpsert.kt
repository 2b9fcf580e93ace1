/*
 * Sends an open-method upsert request to the daemon and writes the returned id into the caller's
 * ref. Then, only when an icon is given, it stores that icon against the id in a change
 * transaction. The ref is set before the icon step, so the caller keeps the id even if that step
 * throws.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.intellij.client.DaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity
import fleet.kernel.change
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Upserts the open method at the daemon, remembers its id and stores its icon, if any.
@OptIn(ExperimentalUuidApi::class)
private suspend fun createOpenMethodsUpsert(
    id: Ref.ObjectRef<String>,
    intellijApi: DaemonIntellijApi,
    data: Pair<IntellijOpenMethodUpsertRequest, ImageId?>,
) {
    val (request, icon) = data
    val result = intellijApi.upsertOpenMethod(request)
    // The id is read back from the ref and parsed as a UUID below, so a string that is not a UUID
    // makes Uuid.parse throw after the ref has already been updated.
    id.element = result.id
    // A null icon skips the transaction entirely, and no icon entity is written.
    if (icon != null) {
        change {
            with(OpenMethodIconEntity) {
                upsert(
                    OpenMethodId(Uuid.parse(id.element)),
                    icon,
                )
            }
        }
    }
}
