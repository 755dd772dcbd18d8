/*
 * Holds one gamer's profile as Gson maps it from the SerializedName keys, with empty-string
 * defaults for every field.
 */
package app.gamer.model

import com.google.gson.annotations.SerializedName

data class GamerDTO(
        @SerializedName("Gamertag")
        val gamertag: String = "",
        @SerializedName("xuid")
        val xuid: String = "",
        @SerializedName("Gamerscore")
        val gamerscore: String = "",
        @SerializedName("PublicGamerpic")
        val gamerPic: String = ""
)
