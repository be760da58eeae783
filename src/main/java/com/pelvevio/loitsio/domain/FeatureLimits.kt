/*
 * Holds per-plan count caps; each check is inclusive, so a count equal to the cap is allowed, for
 * example 25 of 25 clipboard entries.
 */
package com.pelvevio.loitsio.domain

data class FeatureLimits(
    val clipboardHistoryEntries: Int,
    val automationRules: Int,
    val activeProjects: Int
) {
    fun allowsClipboardHistorySize(size: Int): Boolean = size <= clipboardHistoryEntries

    fun allowsAutomationRuleCount(count: Int): Boolean = count <= automationRules

    fun allowsActiveProjectCount(count: Int): Boolean = count <= activeProjects
}
