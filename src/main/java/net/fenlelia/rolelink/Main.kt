/*
 * Sets up the Velocity proxy plugin that links Discord roles to LuckPerms. The constructor builds
 * the Discord bot from ConfigManager settings and blocks until it is connected. It then attaches
 * the event waiter and runs the CommandAPI load step. When the proxy initializes, the plugin
 * enables CommandAPI, hooks LuckPerms, creates the link and unlink commands and registers the join
 * listener. Other classes reach this object through the companion instance.
 */
package net.fenlelia.rolelink

import com.google.inject.Inject
import com.jagrosh.jdautilities.commons.waiter.EventWaiter
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.Dependency
import com.velocitypowered.api.plugin.Plugin
import com.velocitypowered.api.proxy.ProxyServer

import dev.jorel.commandapi.CommandAPI
import dev.jorel.commandapi.CommandAPIVelocityConfig

import net.fenlelia.rolelink.commands.SyncCommand
import net.fenlelia.rolelink.commands.UnSyncCommand
import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.events.JoinEvent
import net.fenlelia.rolelink.events.ReadyListener
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.requests.GatewayIntent
import net.dv8tion.jda.api.requests.RestConfig
import net.dv8tion.jda.api.utils.SessionControllerAdapter
import net.dv8tion.jda.api.utils.MemberCachePolicy
import net.dv8tion.jda.api.utils.cache.CacheFlag
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider

import org.slf4j.Logger

@Plugin(
    id = "rolelink",
    name = "RoleLink",
    version = "1.1.5",
    description = "Our Discord Link Integration to manage the Rank-Sync",
    authors = ["examplemaker"],
    dependencies = [Dependency(id = "luckperms", optional = false)]
)
/**
 * Velocity's injector supplies the proxy server and logger.
 */
class Main @Inject constructor(val server: ProxyServer, val logger: Logger) {
    var jda: JDA
    var waiter: EventWaiter
    companion object {
        /**
         * Assigned in the constructor before awaitReady, so it is already set while the
         * constructor blocks.
         */
        lateinit var instance: Main
    }
    var luckpermsAPI: LuckPerms? = null
    init {
        // Enables every gateway intent and caches all members, using the token from
        // ConfigManager.settings.
        jda = JDABuilder.createDefault(ConfigManager.settings.botToken)
            .addEventListeners(ReadyListener(this))
            .enableIntents(GatewayIntent.getIntents(GatewayIntent.ALL_INTENTS))
            .setMemberCachePolicy(MemberCachePolicy.ALL)
            .enableCache(CacheFlag.MEMBER_OVERRIDES)
            .apply { ConfigManager.settings.discordApiUrl?.let { setRestConfig(RestConfig().setBaseUrl(it)) } }
            .apply {
                // When a gateway URL is configured, a session controller returns it in place of
                // the one JDA would otherwise look up.
                ConfigManager.settings.discordGatewayUrl?.let { url ->
                    setSessionController(object : SessionControllerAdapter() { override fun getGateway() = url })
                }
            }
            .build()

        waiter = EventWaiter()
        instance = this
        // Blocks the constructing thread until the Discord connection reports ready.
        jda.awaitReady()
        // The waiter is added only after ready, so it sees only events from this point on.
        jda.addEventListener(waiter)
        // This load step must run before CommandAPI.onEnable in onProxyInitialization.
        CommandAPI.onLoad(CommandAPIVelocityConfig(server, this))

    }

    @Subscribe
    fun onProxyInitialization(event: ProxyInitializeEvent?) {
        Log.info("Loading RoleLink...")

        // This check only logs an error, and loading continues.
        if(ConfigManager.settings.botToken == null) {
            Log.error("Could not load RoleLink! You need to setup a Token")
        }
        CommandAPI.onEnable()
        val config = ConfigManager.settings

        Log.log("Try to get Luckperms")

        if(server.pluginManager.getPlugin("luckperms").get() == null){
            Log.error("Luckperms plugin is not loaded!")
            Log.info("Disable RoleLink")
            // Stops this plugin from receiving further proxy events, though the rest of this
            // method still runs.
            server.eventManager.unregisterListeners(this)
        } else {
            this.luckpermsAPI = LuckPermsProvider.get()
            Log.debug("Hooking into LuckPerms!")
        }

        Log.info("Loaded Commands: /${config.commandsData.linkCommandName}, /${config.commandsData.unlinkCommandName}")
        // The command names come from config.commandsData, the same values logged just above.
        SyncCommand(config.commandsData.linkCommandName)
        UnSyncCommand(config.commandsData.unlinkCommandName)

        // The join listener is registered with this plugin as its owner.
        server.eventManager.register(this,JoinEvent())

        Log.info("Loaded RoleLink Successfully!")

        if(jda != null){
            Log.info("Logged in to Discord!")
        }


    }
}
