/*
 * Exposes three Item comparators and the Item serializer as read-only properties. Each getter
 * delegates on every read: the comparators to Item accessor methods, and the serializer to the
 * DescriptorSerializer singleton.
 */
package com.jetbrains.toolbox.model

import java.util.Comparator

import kotlin.jvm.internal.DefaultConstructorMarker

import kotlinx.serialization.KSerializer

class ItemSerializers private constructor() {
    val orderComparator: Comparator<Item>
        get() = Item.accessOrderComparator()
    val reverseComparator: Comparator<Item>
        get() = Item.accessReverseComparator()
    val priorityComparator: Comparator<Item>
        get() = Item.accessPriorityComparator()

    constructor(marker: DefaultConstructorMarker?) : this()

    val serializer: KSerializer<Item>
        get() = DescriptorSerializer
}
