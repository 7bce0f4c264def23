package net.fenlelia.rolelink.config

import kotlinx.serialization.json.Json
import java.io.File

/**
 * Reads config.json, messages.json and players.json from the proxy's plugins/rolelink folder,
 * writing each with its defaults when it is missing.
 */
object ConfigManager {
    private val folder = File("plugins/rolelink")
    private val json = Json { prettyPrint = true; encodeDefaults = true; ignoreUnknownKeys = true }

    val settings: ConfigData = load("config.json") { ConfigData(commandsData = Commands()) }
    val messages: Messages = load("messages.json") { Messages() }
    val players: PlayerList = load("players.json") { PlayerList() }

    /** Writes the player links back to players.json. */
    fun save() {
        File(folder, "players.json").writeText(json.encodeToString(players))
    }

    private inline fun <reified T> load(name: String, default: () -> T): T {
        val file = File(folder, name)
        if (!file.exists()) {
            folder.mkdirs()
            file.writeText(json.encodeToString(default()))
        }
        return json.decodeFromString(file.readText())
    }
}
