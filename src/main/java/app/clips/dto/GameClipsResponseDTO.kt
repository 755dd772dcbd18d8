/*
 * Wraps a success flag and a nullable clip list; toString labels it DBElriVioAPIResponseDTO.
 */
package app.clips.dto

import java.io.Serializable

data class GameClipsResponseDTO(
        val success: Boolean,
        val videos: List<GameClipDTO>?): Serializable {

    override fun toString(): String {
        return "DBElriVioAPIResponseDTO(success=$success, videos=$videos)"
    }
}
