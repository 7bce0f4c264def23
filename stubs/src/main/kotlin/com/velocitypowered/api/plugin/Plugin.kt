// Stand-in for Velocity's plug-in API: the annotations RoleLink carries and the plug-in manager.
package com.velocitypowered.api.plugin

import java.util.Optional

@Retention(AnnotationRetention.RUNTIME)
annotation class Plugin(
    val id: String,
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val authors: Array<String> = [],
    val dependencies: Array<Dependency> = []
)

annotation class Dependency(val id: String, val optional: Boolean = false)

interface PluginContainer

class PluginManager {
    val plugins = mutableMapOf<String, PluginContainer>()

    fun getPlugin(id: String): Optional<PluginContainer> = Optional.ofNullable(plugins[id])
}
