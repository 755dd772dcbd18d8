/*
 * Holds one refreshed clip, or null, with optional error text beside the success flag.
 */
package app.clips.dto

data class RefreshedGameClipResponseDTO(
        val success: Boolean,
        val video: GameClipDTO?,
        val errors: String?)
