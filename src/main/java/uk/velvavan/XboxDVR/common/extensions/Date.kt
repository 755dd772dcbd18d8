package uk.velvavan.XboxDVR.common.extensions

import java.util.Calendar
import java.util.Date

/**
 * A date in the future gives a negative difference and reads "Just now".
 */
fun Date.timeSinceDate(): String {
    val timestamp = this.time
    val now = Calendar.getInstance().time.time
    // A current time below this value is taken as seconds and scaled to milliseconds
    val timeSince = if (now < 1000000000000L) (now * 1000) - timestamp else now - timestamp
    // A month is counted as 28 days and a year as 12 of those months
    return when {
        timeSince < 60000L         -> "Just now"
        timeSince < 120000L        -> "A minute ago"
        // Under 50 minutes; for example, 150000 ms gives "2 minutes ago".
        timeSince < 3000000L       -> "${timeSince / 60000L} minutes ago"
        timeSince < 5400000L       -> "An hour ago"
        // Division truncates, so 9000000 ms gives "2 hours ago".
        timeSince < 86400000L      -> "${timeSince / 3600000L} hours ago"
        timeSince < 172800000L     -> "Yesterday"
        timeSince < 604800000L     -> "${timeSince / 86400000L} days ago"
        timeSince < 1209600000L    -> "Last week"
        timeSince < 2419200000L    -> "${timeSince / 604800000L} weeks ago"
        timeSince < 4838400000L    -> "Last month"
        timeSince < 29030400000L   -> "${timeSince / 2419200000L} months ago"
        timeSince < 58060800000L   -> "Last year"
        else                       -> "${timeSince / 29030400000L} years ago"
    }
}
