package net.fenlelia.rolelink

import net.fenlelia.rolelink.config.ConfigManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.DiscordStandIn
import standin.StandInProxy
import java.io.File

/** Starts RoleLink as the README's start does, on the stand-ins, and runs each command and the join sync through the console. */
class RoleLinkTest {
    /**
     * Built once for the class: every test shares this guild, proxy and plug-in, so links and
     * permissions one test leaves behind are seen by the rest.
     */
    companion object {
        // Roles: 11 Member, 12 VIP, 13 Mod, 14 Booster, 15 Supporter
        private val discord = DiscordStandIn("""{"token": "test-token", "restPort": 0, "gatewayPort": 0,
            "bot": {"id": "1", "username": "RoleLink"}, "guild": {"id": "1084507325450162247", "name": "Test Guild"},
            "roles": [{"id": "11", "name": "Member"}, {"id": "12", "name": "VIP"}, {"id": "13", "name": "Mod"}, {"id": "14", "name": "Booster"}, {"id": "15", "name": "Supporter"}],
            "members": [{"id": "21", "username": "alice", "roles": ["11"]}, {"id": "22", "username": "bob", "roles": []},
                {"id": "23", "username": "carol", "roles": ["11", "12"]}, {"id": "24", "username": "dave", "roles": ["11", "13"]},
                {"id": "25", "username": "erin", "roles": []}]}""")
        private val proxy = StandInProxy(discord)
        private val folder = File("plugins/rolelink")

        @BeforeAll
        @JvmStatic
        fun start() {
            folder.deleteRecursively()
            folder.mkdirs()
            // As the tests expect it: group.vip or group.mod puts role 12 or 13 on the linked
            // member, and role 11, 14 or 15 grants its permission in game. Empty commandsData
            // keeps the default dclink and dcunlink names.
            File(folder, "config.json").writeText("""{"botToken": "test-token",
                "minecraftRoles": {"group.vip": "12", "group.mod": "13"}, "discordRoles": {"11": "group.member", "14": "group.booster", "15": "group.member"},
                "commandsData": {}, "discordApiUrl": "http://127.0.0.1:${discord.restPort}/api/v10/",
                "discordGatewayUrl": "ws://127.0.0.1:${discord.gatewayPort}/"}""")
            // UUIDs come from proxy.player, so each key is the offline-mode UUID the player has
            // when it later joins: Carl is linked to carol, Dan to dave, Erin to erin.
            val links = mapOf("Carl" to "23", "Dan" to "24", "Erin" to "25").entries.joinToString { (name, id) ->
                val uuid = proxy.player(name).uniqueId
                """"$uuid": {"discordId": "$id", "uuid": "$uuid"}"""
            }
            File(folder, "players.json").writeText("""{"playerList": {$links}}""")
            // Loaded last, so the plug-in finds both files in place instead of writing defaults.
            proxy.load("net.fenlelia.rolelink.Main")
        }

        /**
         * A cmd line returns only after the command body has run, because run joins its future;
         * effects that pass through Discord may still be pending.
         */
        private fun run(vararg lines: String) = lines.forEach { proxy.run(it) }

        /**
         * Grants go through the lpv command as the console; change creates the user when missing,
         * so players can be granted before they join.
         */
        private fun grant(player: String, vararg permissions: String) =
            permissions.forEach { run("cmd console lpv user $player permission set $it") }

        private fun has(player: String, permission: String) = proxy.luckPerms.has(player, permission)

        private fun received(source: String, text: String) =
            (if (source == "console") proxy.console else proxy.player(source)).received.any { text in it }

        private fun dmTo(member: String, text: String) = discord.sent.any { it.first == member && text in it.second }

        /**
         * Polls every 50 ms for up to 10 s, then asserts once more so a timeout fails under the
         * given label.
         */
        private fun await(what: String, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(condition(), what)
        }
    }

    @Test
    fun `start logs the bot in, sets its presence and registers both commands`() {
        await("presence") { discord.presence == "PLAYING on server.example" }
        // executeAsync completes true whenever a command of that name is registered, so these
        // prove registration, not success.
        assertTrue(proxy.server.commandManager.executeAsync(proxy.console, "dclink alice").get())
        assertTrue(proxy.server.commandManager.executeAsync(proxy.console, "dcunlink").get())
    }

    @Test
    fun `dclink answered yes links the accounts and syncs roles both ways`() {
        run("join Steve")
        grant("Steve", "rolelink.use", "group.vip")
        run("cmd Steve dclink alice")
        await("verification DM") { dmTo("alice", "`Steve` has made a request") }
        run("dm alice YES")
        await("linked") { dmTo("alice", "Account Linked") && has("Steve", "cosmetics.discord_bag") }
        // Role 12 comes from Steve's group.vip; alice's own role 11 is what grants him
        // group.member.
        assertEquals(listOf("11", "12"), discord.member("alice").roles)
        assertTrue(has("Steve", "group.member"))
        assertTrue(File(folder, "players.json").readText().contains("\"discordId\": \"21\""))
        assertTrue(received("Steve", "verified with the discord user: alice"))
    }

    @Test
    fun `dclink answered no refuses the link`() {
        run("join Alex")
        grant("Alex", "rolelink.use")
        run("cmd Alex dclink bob")
        await("verification DM") { dmTo("bob", "`Alex` has made a request") }
        run("dm bob no")
        await("refusal") { dmTo("bob", "Connections Failed") && received("Alex", "User denied the request") }
        assertFalse(ConfigManager.players.playerList.containsKey(proxy.player("Alex").uniqueId.toString()))
    }

    @Test
    fun `dclink refusals`() {
        run("cmd console dclink alice")
        assertTrue(received("console", "only for Players"))

        // Nobody lacks rolelink.use; the retry is still expected to meet a cooldown.
        run("join Nobody", "cmd Nobody dclink alice")
        assertTrue(received("Nobody", "You don't have permission"))
        run("cmd Nobody dclink alice")
        assertTrue(received("Nobody", "Please wait"))

        // Erin is granted without joining and is already linked to erin through players.json.
        grant("Erin", "rolelink.use")
        run("cmd Erin dclink erin")
        assertTrue(received("Erin", "nicely connected to a Discord account"))

        grant("Fay", "rolelink.use")
        run("cmd Fay dclink nobody")
        assertTrue(received("Fay", "An error occurred"))
        // No word runs the command tree's own executor, which is expected to answer with usage.
        run("cmd Fay dclink")
        assertTrue(received("Fay", "Please use /link"))
    }

    @Test
    fun `dcunlink undoes a link and refuses without one`() {
        run("join Carl")
        grant("Carl", "rolelink.unsync", "group.member", "cosmetics.discord_bag")
        run("cmd Carl dcunlink")
        assertTrue(received("Carl", "unsynced successfully"))
        // carol keeps 11 but loses 12, and Carl loses the permissions the link gave him.
        await("unlinked") { discord.member("carol").roles == listOf("11") && !has("Carl", "cosmetics.discord_bag") }
        assertFalse(has("Carl", "group.member"))
        assertFalse(File(folder, "players.json").readText().contains("\"discordId\": \"23\""))

        run("cmd Carl dcunlink")
        assertTrue(received("Carl", "You are not synced"))
        // Gus has neither rolelink.unsync nor a link; the generic error text is expected, not the
        // not-synced one.
        run("join Gus", "cmd Gus dcunlink")
        assertTrue(received("Gus", "An error occurred"))
    }

    @Test
    fun `join syncs roles and permissions both ways`() {
        grant("Dan", "group.vip", "group.booster")
        run("join Dan")
        // dave's 13 goes and 12 comes, as Dan holds group.vip but not group.mod; group.booster
        // goes because dave lacks role 14.
        await("roles synced") { discord.member("dave").roles == listOf("11", "12") }
        assertTrue(has("Dan", "group.member"))
        assertFalse(has("Dan", "group.booster"))
        assertTrue(received("Dan", "Updated your roles in discord"))
        // group.member, already held, stays: Dan holds 11 though not 15
        run("join Dan")
        assertTrue(has("Dan", "group.member"))
    }
}
