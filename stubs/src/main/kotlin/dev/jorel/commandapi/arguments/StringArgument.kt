// Stand-in for CommandAPI's arguments: one word handed to its own executor; every argument here
// is required, so setOptional changes nothing.
package dev.jorel.commandapi.arguments

import dev.jorel.commandapi.Executable

abstract class Argument<T>(nodeName: String) : Executable<Argument<T>>() {
    fun setOptional(optional: Boolean) = this
}

class StringArgument(nodeName: String) : Argument<String>(nodeName)
