// Stand-in for CommandAPI for Velocity (served by no registry here): a command tree registered with
// the proxy's command manager, run either without a word or with one word argument.
package dev.jorel.commandapi

import com.velocitypowered.api.proxy.ProxyServer
import dev.jorel.commandapi.arguments.Argument
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.CommandExecutor

class CommandAPIVelocityConfig(val server: ProxyServer, val plugin: Any)

object CommandAPI {
    lateinit var config: CommandAPIVelocityConfig

    fun onLoad(config: CommandAPIVelocityConfig) {
        this.config = config
    }

    fun onEnable() {}
}

abstract class Executable<T> {
    var executor: CommandExecutor? = null

    @Suppress("UNCHECKED_CAST")
    fun executes(executor: CommandExecutor): T {
        this.executor = executor
        return this as T
    }
}

class CommandTree(private val name: String) : Executable<CommandTree>() {
    private var argument: Argument<*>? = null

    fun then(argument: Argument<*>) = apply { this.argument = argument }

    /** No word runs the tree's own executor, a word runs the argument's. */
    fun register() {
        CommandAPI.config.server.commandManager.register(name) { source, words ->
            (if (words.isEmpty()) executor else argument?.executor)?.run(source, CommandArguments(words))
        }
    }
}
