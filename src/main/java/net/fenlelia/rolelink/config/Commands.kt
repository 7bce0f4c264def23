/*
 * Serializable command settings: link and unlink names, plus a cooldown.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * Decoding falls back to these defaults for any missing field.
 */
@Serializable
data class Commands(
    var linkCommandName: String = "dclink",
    var unlinkCommandName: String = "dcunlink",
    val cooldown: Int = 5
)
