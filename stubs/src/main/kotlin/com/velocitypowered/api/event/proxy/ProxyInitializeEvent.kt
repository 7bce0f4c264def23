// Stand-in for Velocity's event fired once the proxy has loaded its plug-ins.
package com.velocitypowered.api.event.proxy

class ProxyInitializeEvent
