package com.taptap.sdk.servicemanager.utils

import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

object ServiceManagerComponent {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    fun <T : Any> get(type: Class<T>): T =
        type.cast(services[type] ?: error("no implementation of ${type.name} is registered"))

    /** A property delegate that reads the implementation registered for [T] on each access. */
    inline fun <reified T : Any> inject() = ReadOnlyProperty<Any?, T> { _, _ -> get(T::class.java) }
}
