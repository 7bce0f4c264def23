// Stand-in for Velocity's event API (velocity-api is served by no registry here): only what
// RoleLink and the stand-in proxy call.
package com.velocitypowered.api.event

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe

class EventManager {
    private val listeners = mutableListOf<Pair<Any, Any>>()

    fun register(plugin: Any, listener: Any) {
        listeners += plugin to listener
    }

    fun unregisterListeners(plugin: Any) {
        listeners.removeAll { it.first === plugin }
    }

    /** Hands the event to every registered @Subscribe method whose parameter type it fits. */
    fun fire(event: Any) {
        for ((_, listener) in listeners.toList()) {
            listener.javaClass.methods
                .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.single().isInstance(event) }
                .forEach { it.invoke(listener, event) }
        }
    }
}
