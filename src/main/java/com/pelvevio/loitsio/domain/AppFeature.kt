/*
 * Lists app features, each flagged by whether it is usable without Pro; EntitlementState.canAccess
 * opens flagged ones to everyone and the rest only to Pro holders.
 */
package com.pelvevio.loitsio.domain

enum class AppFeature(val freeByDefault: Boolean) {
    TASKS(freeByDefault = true),
    NOTES(freeByDefault = true),
    BASIC_FOCUS(freeByDefault = true),
    BASIC_REMINDERS(freeByDefault = true),
    GAMES(freeByDefault = true),
    ADVANCED_AUTOMATION(freeByDefault = false),
    ADVANCED_INSIGHTS(freeByDefault = false),
    CLOUD_SYNC(freeByDefault = false),
    PREMIUM_WIDGETS(freeByDefault = false),
    UNLIMITED_CLIPBOARD_HISTORY(freeByDefault = false)
}
