// Stand-in for the Velocity proxy (served by no registry here): loads one plug-in as Velocity does,
// beside the LuckPerms and Discord stand-ins, and takes operator commands from standard input.
package standin

import com.google.inject.Guice
import com.google.inject.Module
import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.event.player.ServerPostConnectEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ProxyServer
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

/** The console: holds every permission. Every message a source receives is printed and kept. */
open class StandInSource(val name: String) : CommandSource {
    val received = CopyOnWriteArrayList<String>()

    override fun sendMessage(message: Component) {
        val text = PlainTextComponentSerializer.plainText().serialize(message)
        received += text
        println("[to $name] $text")
    }

    override fun hasPermission(permission: String) = true
}

/** A player with an offline-mode UUID; LuckPerms answers for its permissions. */
class StandInPlayer(override val username: String, private val luckPerms: LuckPermsStandIn) : StandInSource(username), Player {
    override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray())

    override fun hasPermission(permission: String) = luckPerms.has(username, permission)
}

class StandInProxy(val discord: DiscordStandIn) {
    val console = StandInSource("console")
    val server = ProxyServer(console)
    val luckPerms = LuckPermsStandIn(server)
    private val players = ConcurrentHashMap<String, StandInPlayer>()

    fun player(name: String): StandInPlayer = players.getOrPut(name) { StandInPlayer(name, luckPerms) }

    /** Creates the plug-in through Guice, registers it as a listener and fires ProxyInitializeEvent. */
    fun load(mainClass: String) {
        val plugin = try {
            Guice.createInjector(Module { binder ->
                binder.bind(ProxyServer::class.java).toInstance(server)
                binder.bind(Logger::class.java).toInstance(LoggerFactory.getLogger("rolelink"))
            }).getInstance(Class.forName(mainClass))
        } catch (e: Exception) {
            return println("Could not load $mainClass: ${e.cause ?: e}")
        }
        server.eventManager.register(plugin, plugin)
        server.eventManager.fire(ProxyInitializeEvent())
    }

    /** Runs one console line; false once the proxy is to stop. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val rest = words.drop(2).joinToString(" ")
        when (words[0]) {
            "join" -> {
                luckPerms.load(words[1])
                server.eventManager.fire(ServerPostConnectEvent(player(words[1])))
            }
            "cmd" -> {
                val source = if (words[1] == "console") console else player(words[1])
                server.commandManager.executeAsync(source, rest)
                    .exceptionally { println("Command failed: ${it.cause ?: it}"); true }
                    .thenAccept { found -> if (!found) println("Unknown command: $rest") }.join()
            }
            "dm" -> discord.dm(words[1], rest)
            "roles" -> discord.setRoles(words[1], words.drop(2))
            "stop" -> return false
            "" -> {}
            else -> println("join <player> | cmd <player>|console <command line> | dm <discord user> <text> | roles <discord user> <role ids…> | stop")
        }
        return true
    }
}

/** Arguments: the plug-in's main class and the Discord stand-in's data file. */
fun main(args: Array<String>) {
    val proxy = StandInProxy(DiscordStandIn(File(args[1]).readText()))
    proxy.load(args[0])
    while (runCatching { proxy.run(readLine() ?: "stop") }.getOrElse { println("Error: $it"); true }) {}
    exitProcess(0)
}
