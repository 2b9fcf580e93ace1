/*
 * Holds a service fR and gives a comparator over Guards. Its companion functions let
 * ServiceComparator read the service and item names, and createFor delegates to ServiceFactory.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ServiceOrdering(val service: fR) {

    fun comparator(): Comparator<Guard> {
        return ServiceComparator(this)
    }

    private fun nameOf(service: Guard): String {
        // A Guard's name is the name of its raw value.
        return service.raw.name()
    }

    companion object {
        fun createFor(r: fR) = ServiceFactory.createFor(r)

        fun getServiceOf(ordering: ServiceOrdering): fR = ordering.service

        fun nameOfItem(ordering: ServiceOrdering, item: Guard): String = ordering.nameOf(item)
    }
}
