/*
 * Holds a fixed catalogue of fifty sample task definitions, each a SampleTaskSeed built from a
 * title, a description, a priority, a category string and a list of subtask titles. The list is
 * plain immutable data: it has no logic, IDs, due dates or reminders, and it does not touch
 * repository or view-model state itself. Every entry uses a priority of 1, 2 or 3 and lists two or
 * three subtask titles.
 */
package com.pelvevio.loitsio.viewmodel

/**
 * Entry order is the list order, so anything that takes seeds by index or in sequence gets them
 * exactly as written here. Nine of the fifty entries use priority 3, the only priority that
 * TaskActions.completeTask counts toward the COMPLETE_PRIORITY_TASKS daily challenge. Categories
 * are free-form, non-blank strings and several repeat, such as Home, QA and Engineering, so they
 * work as shared group names rather than unique keys.
 */
val sampleTaskSeeds = listOf(
    SampleTaskSeed(
        title = "Refactor reward preview card",
        description = "Clean up layout spacing and verify XP labels at all text sizes.",
        priority = 3,
        category = "Product",
        subtasks = listOf("Check compact mode", "Verify long labels", "Run screenshot pass")
    ),
    SampleTaskSeed(
        title = "Plan weekly sprint tasks",
        description = "Turn loose ideas into scoped work items for the next iteration.",
        priority = 2,
        category = "Planning",
        subtasks = listOf("Review backlog", "Pick top five", "Estimate effort")
    ),
    SampleTaskSeed(
        title = "Pay electricity bill",
        description = "Handle the utility payment before the due window closes.",
        priority = 2,
        category = "Home",
        subtasks = listOf("Check amount", "Pay invoice", "Save receipt")
    ),
    SampleTaskSeed(
        title = "Finish Kotlin coroutines notes",
        description = "Summarize flow collection patterns and cancellation rules.",
        priority = 1,
        category = "Learning",
        subtasks = listOf("Read examples", "Write summary")
    ),
    SampleTaskSeed(
        title = "Prepare gym bag",
        description = "Pack training gear so tomorrow starts smoothly.",
        priority = 1,
        category = "Health",
        subtasks = listOf("Water bottle", "Towel", "Shoes")
    ),
    SampleTaskSeed(
        title = "Review Room migration",
        description = "Inspect schema changes and confirm older installs migrate cleanly.",
        priority = 3,
        category = "Engineering",
        subtasks = listOf("Check compact mode", "Verify long labels", "Run screenshot pass")
    ),
    SampleTaskSeed(
        title = "Write release notes draft",
        description = "Capture user-facing improvements in a short readable format.",
        priority = 2,
        category = "Product",
        subtasks = listOf("List changes", "Group highlights", "Edit tone")
    ),
    SampleTaskSeed(
        title = "Schedule dentist appointment",
        description = "Book a routine checkup and add it to the calendar.",
        priority = 1,
        category = "Personal",
        subtasks = listOf("Find available slot", "Confirm booking")
    ),
    SampleTaskSeed(
        title = "Clean downloads folder",
        description = "Archive useful files and remove old clutter.",
        priority = 1,
        category = "Maintenance",
        subtasks = listOf("Sort documents", "Delete duplicates", "Empty trash")
    ),
    SampleTaskSeed(
        title = "Design chaos battery variants",
        description = "Compare visual styles for low, medium, and high chaos states.",
        priority = 2,
        category = "Design",
        subtasks = listOf("Sketch states", "Pick palette", "Check contrast")
    ),
    SampleTaskSeed(
        title = "Update task detail copy",
        description = "Make field labels shorter and clearer without adding instructional clutter.",
        priority = 2,
        category = "UX",
        subtasks = listOf("Review labels", "Patch copy", "Compile")
    ),
    SampleTaskSeed(
        title = "Buy groceries",
        description = "Restock basics for the next few days.",
        priority = 1,
        category = "Home",
        subtasks = listOf("Make list", "Buy produce", "Check pantry")
    ),
    SampleTaskSeed(
        title = "Prepare presentation outline",
        description = "Create the story arc before building any slides.",
        priority = 3,
        category = "Work",
        subtasks = listOf("Define audience", "Write sections", "Pick examples")
    ),
    SampleTaskSeed(
        title = "Backup project assets",
        description = "Copy source images and generated icons to the backup folder.",
        priority = 2,
        category = "Maintenance",
        subtasks = listOf("Find assets", "Copy files", "Verify count")
    ),
    SampleTaskSeed(
        title = "Walk after lunch",
        description = "Take a short walk to reset energy.",
        priority = 1,
        category = "Health",
        subtasks = listOf("Set timer", "Walk 20 minutes")
    ),
    SampleTaskSeed(
        title = "Test swipe completion",
        description = "Verify checked tasks complete by swipe and undo remains available.",
        priority = 3,
        category = "QA",
        subtasks = listOf("Complete one task", "Undo it", "Try selected mode")
    ),
    SampleTaskSeed(
        title = "Draft onboarding checklist",
        description = "Define the first five things a new Loitsio user should try.",
        priority = 2,
        category = "Product",
        subtasks = listOf("List actions", "Remove fluff", "Review flow")
    ),
    SampleTaskSeed(
        title = "Water plants",
        description = "Check soil and water only the dry pots.",
        priority = 1,
        category = "Home",
        subtasks = listOf("Check soil", "Water dry pots")
    ),
    SampleTaskSeed(
        title = "Review Gradle warnings",
        description = "Look for dependency or build configuration warnings worth fixing.",
        priority = 2,
        category = "Engineering",
        subtasks = listOf("Run build", "Read warnings", "Open tickets")
    ),
    SampleTaskSeed(
        title = "Create icon naming map",
        description = "Document what each split icon asset represents.",
        priority = 1,
        category = "Design",
        subtasks = listOf("Open drawables", "Name icons", "Update notes")
    ),
    SampleTaskSeed(
        title = "Prepare dinner plan",
        description = "Choose meals that use existing ingredients first.",
        priority = 1,
        category = "Home",
        subtasks = listOf("Check fridge", "Pick recipe", "Defrost protein")
    ),
    SampleTaskSeed(
        title = "Audit settings persistence",
        description = "Confirm toggles survive app restart and do not overwrite runtime task state.",
        priority = 3,
        category = "QA",
        subtasks = listOf("Change toggles", "Restart app", "Verify values")
    ),
    SampleTaskSeed(
        title = "Email project update",
        description = "Send a short progress note with completed milestones and open risks.",
        priority = 2,
        category = "Work",
        subtasks = listOf("Draft note", "Add blockers", "Send")
    ),
    SampleTaskSeed(
        title = "Organize desk",
        description = "Clear the workspace and reset cables.",
        priority = 1,
        category = "Maintenance",
        subtasks = listOf("Clear cups", "Sort papers", "Route cables")
    ),
    SampleTaskSeed(
        title = "Practice Compose layout",
        description = "Rebuild one small component from memory to sharpen layout instincts.",
        priority = 1,
        category = "Learning",
        subtasks = listOf("Pick component", "Recreate", "Compare")
    ),
    SampleTaskSeed(
        title = "Verify dark mode default",
        description = "Check first launch and settings switch behavior.",
        priority = 2,
        category = "QA",
        subtasks = listOf("Clear app data", "Launch", "Toggle mode")
    ),
    SampleTaskSeed(
        title = "Plan weekend errands",
        description = "Batch nearby errands to avoid extra trips.",
        priority = 1,
        category = "Personal",
        subtasks = listOf("List stops", "Choose route", "Set time")
    ),
    SampleTaskSeed(
        title = "Improve empty state art",
        description = "Decide whether the empty task view needs a small pixel asset.",
        priority = 2,
        category = "Design",
        subtasks = listOf("Sketch option", "Compare no-art version")
    ),
    SampleTaskSeed(
        title = "Read Compose performance guide",
        description = "Focus on Lazy grids, state reads, and animation cost.",
        priority = 2,
        category = "Learning",
        subtasks = listOf("Read sections", "Note risks", "Apply one tip")
    ),
    SampleTaskSeed(
        title = "Update budget tracker",
        description = "Log recent purchases and compare to monthly targets.",
        priority = 1,
        category = "Personal",
        subtasks = listOf("Enter purchases", "Check totals")
    ),
    SampleTaskSeed(
        title = "Run full unit test suite",
        description = "Keep the branch green before the next merge.",
        priority = 2,
        category = "Engineering",
        subtasks = listOf("Run tests", "Review failures", "Commit if green")
    ),
    SampleTaskSeed(
        title = "Create task category ideas",
        description = "List categories that map well to real daily workflows.",
        priority = 1,
        category = "Product",
        subtasks = listOf("Brainstorm", "Remove overlap", "Pick defaults")
    ),
    SampleTaskSeed(
        title = "Check overdue reward values",
        description = "Inspect overdue tasks across recovery and decay windows.",
        priority = 3,
        category = "QA",
        subtasks = listOf("Create overdue task", "Compare XP", "Check chaos impact")
    ),
    SampleTaskSeed(
        title = "Plan birthday gift",
        description = "Pick a thoughtful gift and handle ordering.",
        priority = 2,
        category = "Personal",
        subtasks = listOf("Choose idea", "Check delivery", "Order")
    ),
    SampleTaskSeed(
        title = "Stretch routine",
        description = "Do a quick mobility routine away from the desk.",
        priority = 1,
        category = "Health",
        subtasks = listOf("Neck", "Hips", "Wrists")
    ),
    SampleTaskSeed(
        title = "Polish add task dialog",
        description = "Evaluate if due date and category belong in the creation flow.",
        priority = 2,
        category = "UX",
        subtasks = listOf("Review current dialog", "List gaps", "Choose next patch")
    ),
    SampleTaskSeed(
        title = "Archive old screenshots",
        description = "Move screenshots into folders by topic.",
        priority = 1,
        category = "Maintenance",
        subtasks = listOf("Sort files", "Rename batch", "Archive")
    ),
    SampleTaskSeed(
        title = "Review crash risk paths",
        description = "Find UI interactions that assume selected data still exists.",
        priority = 3,
        category = "Engineering",
        subtasks = listOf("Search returns", "Patch unsafe paths", "Run tests")
    ),
    SampleTaskSeed(
        title = "Meal prep breakfast",
        description = "Prepare simple breakfast portions for busy mornings.",
        priority = 1,
        category = "Health",
        subtasks = listOf("Cook oats", "Pack toppings")
    ),
    SampleTaskSeed(
        title = "Design XP milestone labels",
        description = "Create short labels for level-up moments.",
        priority = 2,
        category = "Design",
        subtasks = listOf("Draft labels", "Check tone", "Pick set")
    ),
    SampleTaskSeed(
        title = "Check app icon sizes",
        description = "Verify launcher icon density folders and preview quality.",
        priority = 2,
        category = "QA",
        subtasks = listOf("Open mipmaps", "Check edges", "Build app")
    ),
    SampleTaskSeed(
        title = "Write task sorting tests",
        description = "Add cases for value, due date, and oldest tie-breakers.",
        priority = 3,
        category = "Engineering",
        subtasks = listOf("Run build", "Add tests", "Run suite")
    ),
    SampleTaskSeed(
        title = "Plan reading session",
        description = "Choose a chapter and block quiet time.",
        priority = 1,
        category = "Learning",
        subtasks = listOf("Pick book", "Set timer")
    ),
    SampleTaskSeed(
        title = "Clean kitchen counter",
        description = "Reset the kitchen before the evening.",
        priority = 1,
        category = "Home",
        subtasks = listOf("Clear dishes", "Wipe counter")
    ),
    SampleTaskSeed(
        title = "Review haptic intensity",
        description = "Check whether stronger effects feel excessive on real hardware.",
        priority = 2,
        category = "UX",
        subtasks = listOf("Test low", "Test high", "Adjust defaults")
    ),
    SampleTaskSeed(
        title = "Create merge checklist",
        description = "Write a short checklist for combining parallel agent branches.",
        priority = 2,
        category = "Process",
        subtasks = listOf("Check status", "Run tests", "Resolve conflicts")
    ),
    SampleTaskSeed(
        title = "Handle laundry",
        description = "Run and fold one load.",
        priority = 1,
        category = "Home",
        subtasks = listOf("Start wash", "Move to dryer", "Fold")
    ),
    SampleTaskSeed(
        title = "Stress test 3 columns",
        description = "Populate many tasks and verify dense layout stays readable.",
        priority = 3,
        category = "QA",
        subtasks = listOf("Add samples", "Switch columns", "Scroll grid")
    ),
    SampleTaskSeed(
        title = "Update README screenshots list",
        description = "Note which screenshots need final screenshots before release.",
        priority = 1,
        category = "Docs",
        subtasks = listOf("List screens", "Mark missing")
    ),
    SampleTaskSeed(
        title = "Take recovery break",
        description = "Step away briefly so the next coding block starts clean.",
        priority = 1,
        category = "Health",
        subtasks = listOf("Stand up", "Hydrate", "Breathe")
    )
)
