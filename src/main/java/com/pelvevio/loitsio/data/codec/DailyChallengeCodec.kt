/*
 * Converts daily challenges to and from a JSON array string, one object per challenge with its
 * enum type stored by name. Decoding yields an empty list for blank input or any parse failure.
 */
package com.pelvevio.loitsio.data.codec

import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import org.json.JSONArray
import org.json.JSONObject

object DailyChallengeCodec {
    fun toJson(challenges: List<DailyChallenge>): String {
        val array = JSONArray()
        challenges.forEach { challenge ->
            array.put(JSONObject().apply {
                put("id", challenge.id)
                put("description", challenge.description)
                put("type", challenge.type.name)
                put("targetValue", challenge.targetValue)
                put("currentValue", challenge.currentValue)
                put("isCompleted", challenge.isCompleted)
                // Keys written here must match those read in fromJson. Because type is stored as
                // the constant's name, valueOf can restore it.
                put("gemReward", challenge.gemReward)
            })
        }
        return array.toString()
    }

    fun fromJson(json: String): List<DailyChallenge> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // gemReward is the only optional key and defaults to 5. A missing value for
                    // any other key throws.
                    add(
                        DailyChallenge(
                            id = obj.getString("id"),
                            description = obj.getString("description"),
                            type = DailyChallengeType.valueOf(obj.getString("type")),
                            targetValue = obj.getInt("targetValue"),
                            currentValue = obj.getInt("currentValue"),
                            isCompleted = obj.getBoolean("isCompleted"),
                            gemReward = obj.optInt("gemReward", 5),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // One bad element drops the whole list, not just that entry.
            emptyList()
        }
    }
}
