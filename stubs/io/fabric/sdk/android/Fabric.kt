// Stand-in for Fabric (crash reporting is a service that can't be had here): takes the kits and
// does nothing with them.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) = Unit
}
