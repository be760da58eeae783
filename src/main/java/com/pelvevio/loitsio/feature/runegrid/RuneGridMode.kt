/*
 * Lists the modes the grid engine switches among: free exploring, pair-finding trials and
 * heart-limited sprints.
 */
package com.pelvevio.loitsio.feature.runegrid

enum class RuneGridMode {
    Explore,
    Challenge,
    Sprint,
}
