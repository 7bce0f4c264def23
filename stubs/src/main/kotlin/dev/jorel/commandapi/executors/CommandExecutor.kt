// Stand-in for CommandAPI's executors: the code a command runs, and the arguments it is given.
package dev.jorel.commandapi.executors

import com.velocitypowered.api.command.CommandSource

fun interface CommandExecutor {
    fun run(sender: CommandSource, args: CommandArguments)
}

class CommandArguments(private val args: List<Any>) {
    fun get(index: Int): Any? = args.getOrNull(index)
}
