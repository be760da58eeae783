/*
 * Builds the main screen's chrome in Compose: a top bar with a search field and action buttons,
 * plus two tab navigators, a vertical rail and a bottom bar, which show the same tabs. None of
 * them changes app state itself. Each reads MainState or its own parameters and reports every user
 * action through the callbacks it receives, so the caller must write changes back before anything
 * on screen updates. The only local state is the search field's focus flag. The top bar's trailing
 * buttons depend on the selected tab and on how many task ids are selected.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainTab

/**
 * Lays out a fixed-size search box at the start and a scrollable row of round action buttons at
 * the end. The buttons appear in this order: Add, then Undo, then Settings. On the Tasks tab they
 * are followed by Clear, Edit and Complete, each shown only when the selection allows it. Every
 * button sits in a Surface wrapped by DirectionalShadow with the same color, blur and offset
 * arguments, so a new button should copy that pattern to match.
 */
@Composable
fun MainTopBar(
    state: MainState,
    onUndo: () -> Unit,
    onToggleSettings: () -> Unit,
    onCompleteSelected: () -> Unit,
    onEditSelected: () -> Unit,
    onClearSelection: () -> Unit,
    onToggleSelectionMode: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onAddTask: () -> Unit
) {
    // Only decides whether the "Search..." placeholder is drawn. remember keeps it across
    // recompositions, and onFocusChanged on the text field keeps it current.
    var isSearchFocused by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Search Bar
        DirectionalShadow(
            shadowColor = Color.Black.copy(alpha = 0.6f),
            blurRadius = 4.dp,
            offsetY = (-2).dp
        ) {
            // The box is a fixed 140 by 40 dp. Because the field below is single-line, a long
            // query scrolls inside this width instead of growing the bar.
            Surface(
                shape = MaterialTheme.shapes.small,
                color = Color.Black.copy(alpha = 0.6f),
                contentColor = Color.White,
                border = BorderStroke(1.dp, state.themeColor.copy(alpha = 0.4f)),
                modifier = Modifier.width(140.dp).height(40.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Search",
                        modifier = Modifier.size(18.dp),
                        tint = state.themeColor.copy(alpha = 0.7f)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The field is controlled: it shows state.searchQuery and hands every edit
                    // straight to onSearchQueryChange. If the caller does not store the new text
                    // back into MainState, typing appears to do nothing.
                    BasicTextField(
                        value = state.searchQuery,
                        onValueChange = onSearchQueryChange,
                        modifier = Modifier.fillMaxWidth().onFocusChanged { isSearchFocused = it.isFocused },
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        cursorBrush = SolidColor(state.themeColor),
                        singleLine = true,
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder needs both conditions. With an empty query,
                                // tapping into the field gives it focus, and the hint disappears
                                // at once, before any character is typed.
                                if (state.searchQuery.isEmpty() && !isSearchFocused) {
                                    Text(
                                        "Search...",
                                        color = Color.Gray,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1
                                    )
                                }
                                // decorationBox must call innerTextField for the editable text to
                                // appear. Calling it after the placeholder makes it draw above the
                                // hint inside the same Box.
                                innerTextField()
                            }
                        }
                    )
                }
            }
        }
        
        // The weighted spacer takes all the width the search box and the buttons leave over, which
        // pushes the button row to the end of the bar.
        Spacer(modifier = Modifier.weight(1f))

        // At most six buttons can appear here: Add, Undo, Settings, Clear, Edit and the 104 dp
        // Complete button. horizontalScroll lets the row scroll rather than clip when they do not
        // fit the space left after the search box.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.72f),
                    contentColor = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFFFD700).copy(alpha = 0.8f))
                ) {
                    IconButton(onClick = onAddTask) { Icon(Icons.Default.Add, contentDescription = "Add Task", tint = Color(0xFFFFD54F)) }
                }
            }

            // Undo appears only while MainState reports that the last completion can be undone.
            // Clicking it just calls onUndo.
            if (state.canUndoLastCompletion) {
                DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = Color.Black.copy(alpha = 0.72f),
                        contentColor = Color.White,
                        border = BorderStroke(1.dp, Color(0xFFB71C1C).copy(alpha = 0.65f))
                    ) {
                        IconButton(onClick = onUndo) { Icon(Icons.Default.Undo, contentDescription = "Undo", tint = Color(0xFFFFB74D)) }
                    }
                }
            }

            DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.72f),
                    contentColor = Color.White,
                    border = BorderStroke(1.dp, state.themeColor.copy(alpha = 0.65f))
                ) {
                    IconButton(onClick = onToggleSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings", tint = state.themeColor) }
                }
            }

            // The selection buttons belong only to the Tasks tab. On any other tab none of them is
            // drawn, whatever selectedTaskIds holds.
            if (state.selectedTab == MainTab.Tasks) {
                // This check and the one for Complete below are separate on purpose, so that Edit
                // can sit between Clear and Complete. Merging them would change the button order.
                if (state.selectedTaskIds.isNotEmpty()) {
                    DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = Color.Black.copy(alpha = 0.72f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.65f))
                        ) {
                            IconButton(onClick = onClearSelection) {
                                Icon(Icons.Default.Clear, contentDescription = "Clear Selection", tint = Color.Gray)
                            }
                        }
                    }
                }
                // Edit needs exactly one selected id. With two ids selected, Clear and Complete
                // still appear, but Edit does not.
                if (state.selectedTaskIds.size == 1) {
                    DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = Color.Black.copy(alpha = 0.72f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color.Cyan.copy(alpha = 0.65f))
                        ) {
                            IconButton(onClick = onEditSelected) { Icon(Icons.Default.Edit, contentDescription = "Edit Task", tint = Color.Cyan) }
                        }
                    }
                }
                if (state.selectedTaskIds.isNotEmpty()) {
                    // Selected ids are matched against it.task.id in state.tasks. An id with no
                    // matching task adds nothing, so the XP total covers only tasks present in the
                    // list. This runs again on each recomposition of this block.
                    val selectedTasks = state.tasks.filter { state.selectedTaskIds.contains(it.task.id) }
                    // Sums the matched tasks' rewardXp. For example, two selected tasks worth 10
                    // and 25 give 35, which the label shows as "+35 XP".
                    val totalCompletionXp = selectedTasks.sumOf { it.rewardXp }
                    DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.6f), blurRadius = 6.dp, offsetY = (-2).dp) {
                        // The fixed 104 dp width leaves room for the check icon beside the
                        // two-line "Complete" and XP label.
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = Color.Black.copy(alpha = 0.72f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color(0xFF00C853).copy(alpha = 0.65f)),
                            modifier = Modifier.width(104.dp)
                        ) {
                            // fillMaxWidth, set here and on the inner Row, lets Arrangement.Center
                            // center the icon and label as a group across the surface.
                            IconButton(
                                onClick = onCompleteSelected,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    Icon(Icons.Default.Check, contentDescription = "Complete Selected", tint = Color.White)
                                    Column(horizontalAlignment = Alignment.Start) {
                                        Text(
                                            text = "Complete",
                                            color = Color.White,
                                            fontSize = 9.sp
                                        )
                                        // The value is inserted as is, so a selection whose tasks
                                        // carry no XP reads "+0 XP".
                                        Text(
                                            text = "+$totalCompletionXp XP",
                                            color = Color(0xFF8DFF8A),
                                            fontSize = 8.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-height vertical navigator with one item per MainTab. Clicking an item only calls
 * onTabSelected with that tab; the highlight moves only when the caller passes the new tab back as
 * selectedTab. Its items match MainBottomNavigation except for the 10 sp labels and the rail's
 * item colors.
 */
@Composable
fun MainNavigationRail(
    selectedTab: MainTab,
    themeColor: Color,
    onTabSelected: (MainTab) -> Unit
) {
    // The header spacer keeps the first item 16 dp below the top of the rail.
    NavigationRail(
        modifier = Modifier.fillMaxHeight(),
        containerColor = Color.Black.copy(alpha = 0.85f),
        contentColor = Color.White,
        header = { Spacer(Modifier.height(16.dp)) }
    ) {
        // entries lists the tabs in the enum's declaration order, so reordering MainTab reorders
        // the rail. The raw enum name serves as both the label and the content description.
        MainTab.entries.forEach { tab ->
            NavigationRailItem(
                selected = selectedTab == tab,
                onClick = { onTabSelected(tab) },
                icon = {
                    Icon(
                        when (tab) {
                            // The when is used as an argument, so it must cover every MainTab
                            // constant. A new tab will not compile until it gets an icon here and
                            // in the matching when of MainBottomNavigation.
                            MainTab.Home -> Icons.Default.Home
                            MainTab.Tasks -> Icons.AutoMirrored.Filled.List
                            MainTab.Notes -> Icons.AutoMirrored.Filled.Note
                            MainTab.Stats -> Icons.Default.Assessment
                            MainTab.Calendar -> Icons.Default.CalendarToday
                            MainTab.Focus -> Icons.Default.Star
                            MainTab.Games -> Icons.Default.Extension
                            MainTab.Store -> Icons.Default.ShoppingCart
                        },
                        contentDescription = tab.name
                    )
                },
                label = { Text(text = tab.name, fontSize = 10.sp, fontWeight = FontWeight.Bold) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = themeColor,
                    selectedTextColor = themeColor,
                    indicatorColor = themeColor.copy(alpha = 0.1f),
                    unselectedIconColor = Color.Gray,
                    unselectedTextColor = Color.Gray
                )
            )
        }
    }
}

/**
 * The bottom-bar counterpart of MainNavigationRail. It draws the same tabs with the same icons and
 * the same selection callback, using 12 sp labels and a dark backdrop layer drawn behind the bar.
 */
@Composable
fun MainBottomNavigation(
    selectedTab: MainTab,
    themeColor: Color,
    onTabSelected: (MainTab) -> Unit
) {
    // Children of a Box are drawn in order, so the backdrop below is painted first and the
    // NavigationBar is drawn over it.
    Box(contentAlignment = Alignment.TopStart) {
        // The backdrop matches the bar's 72 dp height. offset moves only where it is drawn, not
        // its layout, so it covers from 8 dp above the bar's top down to 64 dp. The top 8 dp show
        // above the bar, and the rest lies behind it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .offset(y = (-8).dp)
                .background(Color.Black.copy(alpha = 0.7f))
                .blur(16.dp)
        )
        // Setting tonalElevation to 0 dp stops Material3 from tinting the container, so the 85%
        // black is drawn as given.
        NavigationBar(
            containerColor = Color.Black.copy(alpha = 0.85f),
            tonalElevation = 0.dp,
            modifier = Modifier.height(72.dp)
        ) {
            // One NavigationBarItem per tab. With eight MainTab constants the bar holds eight
            // items sharing its width, each highlighted in themeColor when it matches selectedTab.
            MainTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { onTabSelected(tab) },
                    icon = {
                        Icon(
                            when (tab) {
                                MainTab.Home -> Icons.Default.Home
                                MainTab.Tasks -> Icons.AutoMirrored.Filled.List
                                MainTab.Notes -> Icons.AutoMirrored.Filled.Note
                                MainTab.Stats -> Icons.Default.Assessment
                                MainTab.Calendar -> Icons.Default.CalendarToday
                                MainTab.Focus -> Icons.Default.Star
                                MainTab.Games -> Icons.Default.Extension
                                MainTab.Store -> Icons.Default.ShoppingCart
                            },
                            contentDescription = tab.name
                        )
                    },
                    label = { Text(text = tab.name, fontSize = 12.sp, fontWeight = FontWeight.Bold) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = themeColor,
                        selectedTextColor = themeColor,
                        indicatorColor = themeColor.copy(alpha = 0.1f),
                        unselectedIconColor = Color.Gray,
                        unselectedTextColor = Color.Gray
                    )
                )
            }
        }
    }
}
