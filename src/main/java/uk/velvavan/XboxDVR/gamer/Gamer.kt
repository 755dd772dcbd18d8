/*
 * Serializable gamer profile of four strings, each defaulting to empty.
 */
package uk.velvavan.XboxDVR.gamer

import java.io.Serializable

data class Gamer(
    val gamertag: String = "",
    val xuid: String = "",
    val gamerscore: String = "",
    val gamerpic: String = ""
) : Serializable
