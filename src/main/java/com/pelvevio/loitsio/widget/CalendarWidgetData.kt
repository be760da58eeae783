package com.pelvevio.loitsio.widget

import java.time.LocalDate

/** Data passed to the Glance widget composable for rendering */
data class CalendarWidgetData(
    /** Map of date -> display strings of the items on that date */
    val itemsByDate: Map<LocalDate, List<String>>
)
