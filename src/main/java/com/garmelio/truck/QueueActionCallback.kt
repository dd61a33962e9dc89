/*
 * A callback that takes a JSON object and does nothing with it.
 */
package com.garmelio.truck

import org.json.JSONObject

internal object QueueActionCallback : (JSONObject) -> Unit { override fun invoke(it: JSONObject) {} }
