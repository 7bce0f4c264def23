// Stand-in for Velocity's command API: sources are Adventure audiences; commands are found by name.
package com.velocitypowered.api.command

import net.kyori.adventure.audience.Audience
import java.util.concurrent.CompletableFuture

interface CommandSource : Audience {
    fun hasPermission(permission: String): Boolean
}

class CommandManager {
    private val commands = mutableMapOf<String, (CommandSource, List<String>) -> Unit>()

    fun register(name: String, command: (CommandSource, List<String>) -> Unit) {
        commands[name] = command
    }

    /** Runs "name args…" as the source; completes with whether such a command exists. */
    fun executeAsync(source: CommandSource, line: String): CompletableFuture<Boolean> {
        val words = line.trim().split(Regex("\\s+"))
        val command = commands[words[0]] ?: return CompletableFuture.completedFuture(false)
        return CompletableFuture.runAsync { command(source, words.drop(1)) }.thenApply { true }
    }
}
