/*
 * Copies the id of the next stop into "stop_id". optInt gives 0 when the id is missing.
 */
package com.garmelio.truck

import org.json.JSONObject

internal class StopIdFiller(private val next: JSONObject) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) { it.put("stop_id", next.optInt("id")) }
}
