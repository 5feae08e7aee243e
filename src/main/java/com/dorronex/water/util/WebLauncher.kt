package com.dorronex.water.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Open a URL in the system browser; failures are ignored. */
object WebLauncher {
    fun open(context: Context, url: String) {
        runCatching {
            // NEW_TASK lets a non-Activity context start it; a missing browser's exception is
            // dropped.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
