/*
 * Checks that ConfigManager, first touched after its folder is wiped, writes config.json and
 * messages.json with their defaults and that save puts an added link into players.json.
 */
package net.fenlelia.rolelink

import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.config.PlayerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ConfigManagerTest {
    @Test
    fun `missing files are written with their defaults and links are saved`() {
        val folder = File("plugins/rolelink")
        // The wipe must come before ConfigManager is first used, since the object loads its files
        // once, when it initializes.
        folder.deleteRecursively()

        assertEquals("dclink", ConfigManager.settings.commandsData.linkCommandName)
        assertTrue(File(folder, "config.json").readText().contains("\"unlinkCommandName\": \"dcunlink\""))
        assertTrue(File(folder, "messages.json").readText().contains("\"playerOnly\""))

        ConfigManager.players.playerList["uuid-1"] = PlayerData("42", "uuid-1")
        ConfigManager.save()
        assertTrue(File(folder, "players.json").readText().contains("\"discordId\": \"42\""))
    }
}
