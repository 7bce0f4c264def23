// Stand-in for Velocity's ProxyServer and Player: the managers RoleLink reaches through the server.
package com.velocitypowered.api.proxy

import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.plugin.PluginManager
import com.velocitypowered.api.scheduler.Scheduler
import java.util.UUID

/**
 * A class taking its console, where Velocity's ProxyServer is an interface.
 */
class ProxyServer(val consoleCommandSource: CommandSource) {
    val pluginManager = PluginManager()
    val eventManager = EventManager()
    val scheduler = Scheduler()
    val commandManager = CommandManager()
}

interface Player : CommandSource {
    val uniqueId: UUID
    val username: String
}
