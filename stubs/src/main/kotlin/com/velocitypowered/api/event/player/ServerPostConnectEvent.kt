// Stand-in for Velocity's event fired when a player has connected to a backend server.
package com.velocitypowered.api.event.player

import com.velocitypowered.api.proxy.Player

class ServerPostConnectEvent(val player: Player)
