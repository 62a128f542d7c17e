/*
 * Holds a token and a readings batch; invoking it posts the batch under "readings".
 */
package space.melrarel.twa.health

import org.json.JSONArray
import org.json.JSONObject

internal data class SyncRequest(val token: String, val batch: JSONArray) {
    suspend operator fun invoke() = HealthSync.post(token, JSONObject().put("readings", batch))
}
