package space.melrarel.twa.health

import android.content.Context
import android.content.Intent

/**
 * Demo data seeding. Disabled: it asks for no permissions, is never wanted
 * and writes nothing.
 */
internal object Seed {
    /**
     * An empty set keeps seeding from adding any permission request.
     */
    fun permissions(): Set<String> = emptySet()  // demo seeding disabled

    /**
     * Always false, so write is never triggered from an intent.
     */
    fun wanted(intent: Intent): Boolean = false

    suspend fun write(context: Context) {
        // Disabled.
    }
}
