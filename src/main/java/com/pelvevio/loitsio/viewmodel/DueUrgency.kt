package com.pelvevio.loitsio.viewmodel

// urgency tier of a task's due date
enum class DueUrgency { NONE, GREEN, YELLOW, RED, OVERDUE }
