/*
 * Holds one screenshot record: server ids, image URLs, game details, size, creation time, view
 * count and deletion flag. Only id, source, name and created_at may be null; the rest must always
 * be supplied. Being Serializable, a whole record can go through Java serialization, for example
 * when it is stored or passed on.
 */
package uk.velvavan.XboxDVR.screenshots.model

import java.io.Serializable
import java.util.Date

data class Screenshot(
        val id: Int?,
        val sid: String,
        val scid: String,
        val xuid: String,
        val small_image_url: String,
        val big_image_url: String,
        val source: String?,
        val name: String?,
        val auto_generated: Boolean,
        val game: String,
        val game_id: Int,
        val file_size: Int,
        val created_at: Date?,
        val views: Int,
        val user_deleted: Boolean
) : Serializable {

    /**
     * Builds the text by hand instead of using the generated data-class text; the fields keep
     * constructor order.
     */
    override fun toString(): String {
        return "DBScreenshot(id=$id, sid=$sid, scid=$scid, xuid=$xuid, small_image_url=$small_image_url" +
                ", big_image_url=$big_image_url, source=$source, name=$name, auto_generated=$auto_generated, game=$game" +
                ", game_id=$game_id, file_size=$file_size, created_at=$created_at, views=$views, user_deleted=$user_deleted" +
                ")"
    }
}
