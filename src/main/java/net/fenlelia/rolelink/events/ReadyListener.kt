package net.fenlelia.rolelink.events

import net.fenlelia.rolelink.Log
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Activity
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.hooks.EventListener

// Event listener for the ReadyEvent
class ReadyListener(private val plugin: Main) : EventListener {

    override fun onEvent(event: GenericEvent) {

        // Presence is set once, when the bot's session becomes ready.
        if (event !is ReadyEvent) return
        // If the event is a ReadyEvent, execute the code below

        // create a variable for the JDA instance
        val jda = event.jda
        val setStatus = ConfigManager.settings.botSettings.enable
        if (!setStatus) return
        try {
            // Get the presence of the bot
            val presence = jda.presence
            val activityType = ConfigManager.settings.botSettings.type
            // The type must be an exact ActivityType constant name; an unknown name throws
            // IllegalArgumentException, which is logged and leaves the presence unchanged.
            val type = Activity.ActivityType.valueOf(activityType)
            val status = ConfigManager.settings.botSettings.status
            presence.activity = Activity.of(type, status)
        } catch (e: IllegalArgumentException) {
            Log.error("Status Error: " + e.message)
        }
    }
}
