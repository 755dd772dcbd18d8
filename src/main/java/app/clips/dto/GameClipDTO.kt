/*
 * Holds one game clip record: ids, titles, image links, counts, timestamps kept as raw strings,
 * and deletion and feature flags. Serializable lets a clip be passed through Java serialization;
 * every field is an Int, String or Boolean. Nullable strings may be absent, while numeric and
 * boolean fields always carry a value.
 */
package app.clips.dto

import java.io.Serializable

data class GameClipDTO(
        val id: Int,
        val vid: String?,
        val game: String?,
        val views: Int,
        val created_at: String?,
        val updated_at: String?,
        val image_url: String?,
        val title: String?,
        val game_id: Int,
        val duration: Int,
        val file_size: Int,
        val user_deleted: Boolean,
        val system_deleted: Boolean,
        val user_id: Int,
        val scid: String?,
        val big_image_url: String?,
        val auto_generated: Boolean,
        val xuid: String?,
        val featured: Boolean,
        val source: String?) : Serializable {

    /**
     * Lists every constructor field in declaration order, but under the label DBGameClipDTO, so
     * log searches should use that prefix.
     */
    override fun toString(): String {
        return "DBGameClipDTO(id=$id, vid=$vid, game=$game, views=$views, created_at=$created_at, " +
                "updated_at=$updated_at, image_url=$image_url, title=$title, game_id=$game_id, " +
                "duration=$duration, file_size=$file_size, user_deleted=$user_deleted, " +
                "system_deleted=$system_deleted, user_id=$user_id, scid=$scid, big_image_url=$big_image_url, " +
                "auto_generated=$auto_generated, xuid=$xuid, featured=$featured, source=$source)"
    }
}
