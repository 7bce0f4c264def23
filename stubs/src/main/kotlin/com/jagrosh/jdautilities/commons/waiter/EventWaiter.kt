// Stand-in for JDA-Utilities' EventWaiter (served by no registry here): a JDA listener; RoleLink
// calls none of its waiting methods, so it has none.
package com.jagrosh.jdautilities.commons.waiter

import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.EventListener

class EventWaiter : EventListener {
    override fun onEvent(event: GenericEvent) {}
}
