package com.jetbrains.toolbox.gateway

data class DevEnvironmentId(val providerId: DevEnvironmentProviderId, val environmentId: String) {

    /**
     * Formats the id as provider and environment joined by a colon. Equality still compares both
     * fields.
     */
    override fun toString(): String {
        return "$providerId:$environmentId"
    }

    companion object {
        /**
         * Created once, so local and dummy always return the same instances.
         */
        val local = DevEnvironmentId(DevEnvironmentProviderId.local, GatewayLocalId)
        val dummy = DevEnvironmentId(DevEnvironmentProviderId.dummy, GatewayDummyId)
    }
}
