/*
 * Fills a JSON object with the reason code at index i, and adds the note "offline" only when that
 * code is "other".
 */
package com.garmelio.truck

import org.json.JSONObject

internal class ReasonNoteFiller(private val codes: Array<String>, private val i: Int) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("reason", codes[i])
            .put("note", if (codes[i] == "other") "offline" else JSONObject.NULL)
    }
}
