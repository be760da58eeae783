package com.pelvevio.loitsio.data.backup

import org.json.JSONObject

internal fun JSONObject.putNullableInt(key: String, value: Int?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * optInt would turn a missing or JSON null value into 0, so presence is checked first to keep
 * "absent" distinct from zero.
 */
internal fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
