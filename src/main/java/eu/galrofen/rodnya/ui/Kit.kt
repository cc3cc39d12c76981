/*
 * Holds the shared look of the ui package: two corner radii, an accent colour read from the
 * current Material theme, and three icons. Each icon takes its content description from a string
 * resource. Accent and the icons can only be used inside composition, because they read the theme
 * or call stringResource.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R

// Скругления
object Radius {
    val bubble = 16.dp
    /**
     * Used as the RoundedCornerShape radius of the message field in Composer.
     */
    val pill = 28.dp
}

// Акцентный цвет — основной цвет темы
val Accent: Color @Composable get() = MaterialTheme.colorScheme.primary

/**
 * The photo-preview string is used as the label of the attach icon.
 */
@Composable internal fun IC_ATTACH() = Icon(Icons.Filled.AttachFile, stringResource(R.string.preview_photo))
@Composable internal fun IC_MIC() = Icon(Icons.Filled.Mic, stringResource(R.string.preview_voice))
@Composable internal fun IC_SEND() = Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send))

