/*
 * Hosts the app's Compose UI behind an authentication flag, sends incoming intents to
 * MainViewModel or to clipboard editing dialogs, and keeps the window edge-to-edge with hidden
 * system bars that follow the resolved theme. onCreate builds the ViewModel, creates notification
 * channels, may request notification permission, handles the launch intent and then sets the
 * content. Inside the content, the collected ViewModel state drives effects for the overlay, the
 * biometric check and the window colours. The isAuthenticated flag survives recreation through the
 * saved instance state, and the two editor fields decide which dialog is composed over MainScreen.
 */
package com.pelvevio.loitsio

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.service.LoitsioNotificationHelper
import com.pelvevio.loitsio.service.TaskIdolOverlayService
import com.pelvevio.loitsio.ui.components.ImageEditorDialog
import com.pelvevio.loitsio.ui.screens.MainScreen
import com.pelvevio.loitsio.ui.theme.LoitsioTheme
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Intent actions and extra keys that senders use to reach handleIntent, plus the saved-state
     * key under which onSaveInstanceState stores the authentication flag.
     */
    companion object {
        const val ACTION_PASTE_TASK = "com.pelvevio.loitsio.action.PASTE_TASK"
        const val ACTION_OPEN_SETTINGS = "com.pelvevio.loitsio.action.OPEN_SETTINGS"
        const val ACTION_CLIPBOARD_EDITOR = "com.pelvevio.loitsio.action.CLIPBOARD_EDITOR"
        const val EXTRA_PASTE_TASK_TEXT = "paste_task_text"
        const val EXTRA_PASTE_IMAGE_URI = "paste_image_uri"
        const val EXTRA_CLIPBOARD_ENTRY_ID = "clipboard_entry_id"
        const val EXTRA_CLIPBOARD_ENTRY_TEXT = "clipboard_entry_text"
        const val EXTRA_CLIPBOARD_ENTRY_IMAGE = "clipboard_entry_image"
        const val KEY_AUTHENTICATED = "authenticated_session"
    }

    private lateinit var viewModel: MainViewModel
    /**
     * Compose state, so setting it to true recomposes the content from the blank Box to
     * MainScreen. It is internal, so other code in the module can set it.
     */
    internal var isAuthenticated by mutableStateOf(false)
    /**
     * Entry id and text of the clipboard entry being edited. While non-null the text dialog is
     * shown, and both dismissing and saving set it back to null.
     */
    private var clipboardEditor by mutableStateOf<Pair<String, String>?>(null)
    /**
     * Entry id and image bytes for the image dialog, shown and cleared in the same way as
     * clipboardEditor.
     */
    private var clipboardImageEditor by mutableStateOf<Pair<String, ByteArray>?>(null)

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. A denial only shows a toast and changes no state.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(this, "Notifications disabled - enable in Settings for game alerts", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed only on a fresh start. On recreation the app theme is set
        // directly, and in both cases this happens before super.onCreate so views inflate with it.
        if (savedInstanceState == null) {
            installSplashScreen()
        } else {
            setTheme(R.style.Theme_Loitsio)
        }

        super.onCreate(savedInstanceState)
        // A null bundle or a missing key gives false, so each fresh launch starts unauthenticated,
        // while a rotation keeps an earlier successful check.
        isAuthenticated = savedInstanceState?.getBoolean(KEY_AUTHENTICATED, false) == true
        // Uses the system night mode before any settings are known. The LaunchedEffect keyed on
        // darkTheme later applies the theme mode resolved from state.
        applyWindowTheme(isSystemDarkTheme())

        // The factory is needed to pass the Application in, and the provider returns the same
        // instance across configuration changes.
        viewModel = ViewModelProvider(
            this,
            MainViewModelFactory(application)
        )[MainViewModel::class.java]

        LoitsioNotificationHelper.createNotificationChannels(this)

        // Request POST_NOTIFICATIONS permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only when posting is currently not allowed, so a user who already granted it
            // sees no prompt.
            if (!LoitsioNotificationHelper.canPostNotifications(this)) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Runs after viewModel is assigned because every branch of handleIntent calls into it.
        // A paste-task intent is handled only on the first creation, not again on recreation.
        if (savedInstanceState == null || intent?.action != ACTION_PASTE_TASK) {
            // Other actions are handled again on recreation, so an activity opened from a
            // navigation notification repeats the navigation after a rotation.
            handleIntent(intent)
        }

        setContent {
            // The State holder itself is passed to the helper calls below, so they can read the
            // current value when they run rather than a captured snapshot.
            val stateHolder = viewModel.state.collectAsState()
            val state by stateHolder
            val darkTheme = state.themeMode.resolve(isSystemInDarkTheme())

            // Restarts whenever the task idol setting flips, including the first composition.
            LaunchedEffect(state.isTaskIdolEnabled) {
                enableTaskIdolOverlay(stateHolder)
            }

            // The lock is decided on the stored setting, not on the default state shown before the
            // settings have loaded.
            LaunchedEffect(state.isBiometricLockEnabled, viewModel.persistedSettingsLoaded) {
                if (viewModel.persistedSettingsLoaded) checkBiometricAuth(stateHolder)
            }

            // Runs again only when the resolved theme changes, for example when the theme mode is
            // switched in settings while the system stays light.
            LaunchedEffect(darkTheme) {
                applyWindowTheme(darkTheme)
            }

            LoitsioTheme(darkTheme = darkTheme) {
                // Until authentication succeeds, only a plain box in the theme's background colour
                // is drawn, so no task content is visible behind the lock.
                if (isAuthenticated) {
                    MainScreen(viewModel)

                    // The dialogs are composed only in the authenticated branch. An editor intent
                    // that arrives while locked keeps its entry in state, and the dialog appears
                    // after unlocking.
                    clipboardEditor?.let { (entryId, editText) ->
                        ClipboardTextEditorDialog(
                            initialText = editText,
                            onDismiss = { clipboardEditor = null },
                            onSave = { updatedText ->
                                lifecycleScope.launch { updateClipboardText(entryId, updatedText) }
                                clipboardEditor = null
                            }
                        )
                    }
                    // On save the update is launched on lifecycleScope and the field is cleared at
                    // once, so the dialog closes without waiting for the write.
                    clipboardImageEditor?.let { (entryId, imageBytes) ->
                        ImageEditorDialog(
                            bytes = imageBytes,
                            onDismiss = { clipboardImageEditor = null },
                            onSave = { editedBytes ->
                                lifecycleScope.launch { updateClipboardImage(entryId, editedBytes) }
                                clipboardImageEditor = null
                            }
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(if (darkTheme) Color.Black else Color.White)
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent, such as the recreation check in
        // onCreate, see this one rather than the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the value is part of the bundle that is saved.
        outState.putBoolean(KEY_AUTHENTICATED, isAuthenticated)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each action is tested separately, but an intent carries one action, so at most one branch
     * runs. A null intent or an unknown action does nothing.
     */
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.action == ACTION_OPEN_SETTINGS) {
            viewModel.toggleSettings(true)
        }
        if (intent.action == ACTION_PASTE_TASK) {
            // Text is trimmed before the blank check, so whitespace-only text adds no task.
            val taskText = intent.getStringExtra(EXTRA_PASTE_TASK_TEXT)?.trim()
            // The image URI is handed over whether or not text is present, so one intent carrying
            // both adds an image task and a text task.
            intent.getStringExtra(EXTRA_PASTE_IMAGE_URI)?.let { viewModel.addTaskFromClipboardImage(it) }
            taskText?.takeIf { it.isNotBlank() }?.let {
                // The full trimmed text becomes the description and its first sentence the title,
                // with priority 1 and no due date.
                viewModel.addTask(title = pastedTaskTitle(it), priority = 1, dueDate = null, description = it)
            }
        }
        if (intent.action == ACTION_CLIPBOARD_EDITOR) {
            val entryId = intent.getStringExtra(EXTRA_CLIPBOARD_ENTRY_ID)
            val entryText = intent.getStringExtra(EXTRA_CLIPBOARD_ENTRY_TEXT)
            val entryImage = intent.getByteArrayExtra(EXTRA_CLIPBOARD_ENTRY_IMAGE)
            // A blank or missing id ignores the intent. With an id, inline text wins over inline
            // image bytes, and with neither, the entry is looked up by id.
            if (!entryId.isNullOrBlank() && entryText != null) {
                clipboardEditor = entryId to entryText
            } else if (!entryId.isNullOrBlank() && entryImage != null) {
                clipboardImageEditor = entryId to entryImage
            } else if (!entryId.isNullOrBlank()) {
                // An image entry sent by id alone is read from the clipboard history.
                lifecycleScope.launch {
                    // first() takes the current snapshot of the history list. If no entry has this
                    // id, or the match has no image bytes, no dialog opens.
                    LoitsioDatabase.getInstance(applicationContext).clipboardEntryDao().observeAll().first()
                        .firstOrNull { it.id == entryId }?.imageBytes?.let { clipboardImageEditor = entryId to it }
                }
            }
        }
        if (intent.action == LoitsioNotificationHelper.ACTION_NAVIGATE) {
            // Target and task id may each be null, and they are passed on unchanged.
            val target = intent.getStringExtra(LoitsioNotificationHelper.EXTRA_TARGET_SCREEN)
            val taskId = intent.getStringExtra(LoitsioNotificationHelper.EXTRA_TASK_ID)
            viewModel.handleNotificationNavigation(target, taskId)
        }
    }

    @Composable
    private fun ClipboardTextEditorDialog(
        initialText: String,
        onDismiss: () -> Unit,
        onSave: (String) -> Unit
    ) {
        // Keyed on initialText, so opening another entry resets the field rather than keeping
        // edits from the previous one.
        var text by remember(initialText) { mutableStateOf(initialText) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Edit copied text") },
            text = {
                TextField(
                    value = text,
                    onValueChange = { text = it },
                    minLines = 5
                )
            },
            confirmButton = {
                Button(onClick = { onSave(text) }) { Text("OK") }
            },
            dismissButton = {
                Button(onClick = onDismiss) { Text("Cancel") }
            }
        )
    }

    /**
     * An image editor that resizes with a center crop and draws red freehand strokes on the image,
     * then returns PNG bytes through onSave.
     */
    @Composable
    private fun LegacyClipboardImageEditorDialog(
        imageBytes: ByteArray,
        onDismiss: () -> Unit,
        onSave: (ByteArray) -> Unit
    ) {
        // decodeByteArray returns null for undecodable bytes. The controls are then not shown and
        // OK does nothing.
        val original = remember(imageBytes) { BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) }
        var cropScale by remember { mutableFloatStateOf(1f) }
        // The fields are prefilled with the decoded size and reset when the decoded bitmap
        // changes.
        var targetWidth by remember(original) { mutableStateOf(original?.width?.toString() ?: "") }
        var targetHeight by remember(original) { mutableStateOf(original?.height?.toString() ?: "") }
        // Each inner list is one stroke's points in canvas pixel coordinates.
        val strokes = remember { mutableStateListOf<List<Offset>>() }

        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Edit copied image") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (original != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextField(
                                value = targetWidth,
                                onValueChange = { targetWidth = it.filter(Char::isDigit) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Width") },
                                singleLine = true
                            )
                            TextField(
                                value = targetHeight,
                                onValueChange = { targetHeight = it.filter(Char::isDigit) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Height") },
                                singleLine = true
                            )
                        }
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                                .pointerInput(Unit) {
                                    // Each drag gesture becomes a new stroke of touched points
                                    detectDragGestures(
                                        onDragStart = { strokes.add(listOf(it)) },
                                        onDrag = { change, _ ->
                                            if (strokes.isNotEmpty()) {
                                                // The last stroke is replaced by a new list with the
                                                // point appended. Setting an element is what the
                                                // snapshot list observes, which makes the canvas
                                                // redraw.
                                                strokes[strokes.lastIndex] = strokes.last() + change.position
                                            }
                                        }
                                    )
                                }
                        ) {
                            val imageBitmap = original.asImageBitmap()
                            // The preview is sized from the canvas times the slider scale, at
                            // least 1 px. For example, a 300 px wide canvas at scale 0.5 draws the
                            // image 150 px wide.
                            val contentWidth = (size.width * cropScale).toInt().coerceAtLeast(1)
                            val contentHeight = (size.height * cropScale).toInt().coerceAtLeast(1)
                            drawImage(imageBitmap, dstSize = IntSize(contentWidth, contentHeight))
                            strokes.forEach { stroke ->
                                stroke.zipWithNext().forEach { (start, end) ->
                                    drawLine(Color.Red, start, end, strokeWidth = 5f)
                                }
                            }
                        }
                        Text("Resize", fontSize = 11.sp)
                        // The slider changes only the preview. The saved size comes from the width
                        // and height fields.
                        Slider(value = cropScale, onValueChange = { cropScale = it }, valueRange = 0.25f..2f)
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    original?.let { bitmap ->
                        val width = targetWidth.toIntOrNull()?.coerceIn(1, 4096) ?: bitmap.width
                        // Sizes are clamped to 1..4096. Example: a 1000x500 source with target
                        // 400x400 gives aspect 1 and sourceAspect 2, so cropW=500, cropH=500,
                        // x=250, y=0. The centered square is then scaled to 400x400.
                        val height = targetHeight.toIntOrNull()?.coerceIn(1, 4096) ?: bitmap.height
                        val aspect = width.toFloat() / height.toFloat()
                        val sourceAspect = bitmap.width.toFloat() / bitmap.height.toFloat()
                        val cropW = if (sourceAspect > aspect) (bitmap.height * aspect).toInt() else bitmap.width
                        val cropH = if (sourceAspect > aspect) bitmap.height else (bitmap.width / aspect).toInt()
                        val x = (bitmap.width - cropW) / 2
                        val y = (bitmap.height - cropH) / 2
                        // The output has exactly the requested size, and the cropped source is
                        // stretched to fill it.
                        val edited = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(edited)
                        canvas.drawBitmap(
                            bitmap,
                            android.graphics.Rect(x, y, x + cropW, y + cropH),
                            android.graphics.Rect(0, 0, edited.width, edited.height),
                            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                        )
                        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                            color = android.graphics.Color.RED
                            strokeWidth = 5f
                            style = android.graphics.Paint.Style.STROKE
                        }
                        // Stroke points are used as recorded in the preview canvas's coordinates,
                        // with no scaling to the output bitmap's size.
                        strokes.forEach { stroke ->
                            stroke.zipWithNext().forEach { (start, end) ->
                                canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                            }
                        }
                        val output = ByteArrayOutputStream()
                        // PNG is lossless, so the quality value 100 has no effect for this format.
                        edited.compress(Bitmap.CompressFormat.PNG, 100, output)
                        onSave(output.toByteArray())
                    }
                }) { Text("OK") }
            },
            dismissButton = {
                Button(onClick = onDismiss) { Text("Cancel") }
            }
        )
    }

    /**
     * Lets content draw under the bars and hides them. A swipe shows them briefly, and they hide
     * again afterwards.
     */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    internal fun applyWindowTheme(darkTheme: Boolean) {
        // The auto styles get a transparent colour for both modes and use the lambda's result as
        // the dark flag, so the bars follow the app theme rather than the system setting.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT) { darkTheme },
            navigationBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT) { darkTheme }
        )

        // Matches the window background to the locked screen's Box colour, so no contrasting
        // colour shows at edges or during transitions.
        val windowBackground = if (darkTheme) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        window.setBackgroundDrawable(ColorDrawable(windowBackground))
        window.setTitle(getString(R.string.app_name))

        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Set after enableEdgeToEdge so these values are the ones that remain: dark icons on a
            // light theme, light icons on a dark theme.
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }
        // Hides the bars again after enableEdgeToEdge has reconfigured the window.
        hideSystemBars()
    }

    /**
     * Masks uiMode down to its night bits, so other mode bits do not affect the result.
     */
    private fun isSystemDarkTheme(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Example: "  \nBuy milk. Then eggs\nmore" gives the first non-blank line "Buy milk. Then
     * eggs", finds '.' at index 8 and returns "Buy milk.". A line without . ! or ? is returned
     * whole, and blank text gives an empty title.
     */
    private fun pastedTaskTitle(text: String): String {
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val sentenceEnd = firstLine.indexOfFirst { it == '.' || it == '!' || it == '?' }
        return if (sentenceEnd >= 0) firstLine.substring(0, sentenceEnd + 1).trim() else firstLine
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs, permission prompts and settings screens, so bars are hidden
        // again and permission state is re-read.
        if (hasFocus) {
            hideSystemBars()
            // The guard skips the refresh if the ViewModel has not been assigned yet.
            if (::viewModel.isInitialized) {
                viewModel.refreshPermissions()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Same guard as in onWindowFocusChanged, so nothing runs before onCreate has assigned the
        // ViewModel.
        if (::viewModel.isInitialized) {
            viewModel.refreshPermissions()
            // Refresh calendar events when user returns to app
            viewModel.refreshCalendar()
            // Start the task idol overlay when it is enabled and overlays are permitted
            if (viewModel.state.value.isTaskIdolEnabled && Settings.canDrawOverlays(this)) {
                TaskIdolOverlayService.start(this)
            }
        }
    }
}
