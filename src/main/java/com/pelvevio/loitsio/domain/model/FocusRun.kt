/*
 * Models a timed focus session with its length in milliseconds, base XP and kind, and builds
 * preset sessions through companion factories. Each factory gives the run a fresh random UUID
 * string id, so two runs from the same factory still differ as data class values. Custom runs
 * derive their XP from the duration rather than from a fixed number.
 */
package com.pelvevio.loitsio.domain.model

import java.util.UUID

data class FocusRun(
    val id: String,
    val name: String,
    val durationMillis: Long,
    val baseXpReward: Int,
    val type: FocusRunType,
    val description: String? = null,
    val target: FocusTarget = FocusTarget.None
) {
    companion object {
        /**
         * 15 minutes is 900,000 ms; the presets' XP per minute rises from about 3.3 here to 4 for
         * standard and deep runs and 5 for the raid.
         */
        fun quickRun(): FocusRun {
            return FocusRun(
                id = UUID.randomUUID().toString(),
                name = "Quick Run",
                durationMillis = 15 * 60_000L,
                baseXpReward = 50,
                type = FocusRunType.QUICK
            )
        }

        fun standardRun(): FocusRun {
            return FocusRun(
                id = UUID.randomUUID().toString(),
                name = "Standard Run",
                durationMillis = 25 * 60_000L,
                baseXpReward = 100,
                type = FocusRunType.STANDARD
            )
        }

        fun deepRun(): FocusRun {
            return FocusRun(
                id = UUID.randomUUID().toString(),
                name = "Deep Run",
                durationMillis = 45 * 60_000L,
                baseXpReward = 180,
                type = FocusRunType.DEEP
            )
        }

        fun focusRaid(): FocusRun {
            return FocusRun(
                id = UUID.randomUUID().toString(),
                name = "Focus Raid",
                durationMillis = 60 * 60_000L,
                baseXpReward = 300,
                type = FocusRunType.RAID
            )
        }

        fun customRun(durationMillis: Long, name: String = "Custom Run"): FocusRun {
            // Integer division drops partial minutes and toInt drops the fraction, so 450,000 ms
            // gives 7 minutes and 18 XP from 18.2, and anything under one minute earns 0.
            val minutes = durationMillis / 60_000L
            return FocusRun(
                id = UUID.randomUUID().toString(),
                name = name,
                durationMillis = durationMillis,
                // 2.6 XP per whole minute
                baseXpReward = (minutes * 2.6).toInt(),
                type = FocusRunType.CUSTOM
            )
        }
    }
}
