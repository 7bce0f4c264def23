/*
 * Prints console messages with a fixed RoleLink tag, colored by ANSI escape codes according to
 * severity, and ends each line with a reset code.
 */
package net.fenlelia.rolelink

object Log {
    private const val RESET = "\u001B[0m"
    private const val RED = "\u001B[31m"
    private const val GREEN = "\u001B[32m"
    private const val YELLOW = "\u001B[33m"
    private const val BLUE = "\u001B[34m"
    private const val MAGENTA = "\u001B[35m"

    fun warn(message: String) {
        println(YELLOW + "[RoleLink] " + message + RESET)
    }

    fun error(message: String) {
        println(RED + "[RoleLink] " + message + RESET)
    }

    fun log(message: String) {
        // No color prefix here, but the trailing reset still clears any color left open by earlier
        // output.
        println("[RoleLink] " + message + RESET)
    }

    fun info(message: String) {
        println(BLUE + "[RoleLink] " + message + RESET)
    }

    fun debug(message: String) {
        println(MAGENTA + "[RoleLink] " + message + RESET)
    }
}
