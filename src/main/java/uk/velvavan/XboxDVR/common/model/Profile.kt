package uk.velvavan.XboxDVR.common.model

import java.io.Serializable

/*
 * Profile of a user as used by the application
 */
data class Profile(
        val gamertag: String,
        val xuid: String,
        val isFavorite: Boolean,
        val displayPic: String,
        val presenceState: String,
        val presenceText: String,
        val realName: String?
): Serializable
