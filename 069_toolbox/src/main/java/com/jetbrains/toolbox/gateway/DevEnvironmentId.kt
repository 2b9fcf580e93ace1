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
         * Created once, so getLocal and getDummy always return the same instances.
         */
        private val Local = DevEnvironmentId(DevEnvironmentProviderId.local, GatewayLocalId)
        private val Dummy = DevEnvironmentId(DevEnvironmentProviderId.dummy, GatewayDummyId)

        fun getLocal() = Local

        fun getDummy() = Dummy
    }
}
