/*
 * Building blocks shared by the screens and cards: a bordered surface panel, a section label, a
 * labelled value line, a status pill, an empty-state message, an arc gauge, and the clock and
 * relative times of the ISO time stamps that tags carry.
 */
package com.pelbetia.sensenfc.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.kliskBlue
import com.pelbetia.sensenfc.ui.theme.outline
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A surface card with a thin outline; content is laid out in a padded column. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    corner: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(corner),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, outline),
    ) {
        Column(Modifier.padding(padding.dp), content = content)
    }
}

/** Small heading above a group of values. */
@Composable
fun SectionLabel(text: String, color: Color = inkMuted) {
    Text(text, color = color, style = MaterialTheme.typography.labelLarge)
}

/** One labelled value of a card: the label muted on the left, the value on the right. */
@Composable
fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = inkMuted, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A rounded status tag: outlined and tinted, or filled in its colour. */
@Composable
fun Pill(text: String, color: Color, filled: Boolean = false) {
    Surface(
        shape = CircleShape,
        color = if (filled) color else color.copy(alpha = 0.12f),
        border = if (filled) null else BorderStroke(1.dp, color),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = if (filled) Color.White else color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A centred message with an icon, a title, a body and an optional action below. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    action: (@Composable () -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        CompositionLocalProvider(LocalContentColor provides kliskBlue) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { icon() }
        }
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = inkMuted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/** A 270° arc whose coloured part covers value's share of min..max. */
@Composable
fun ArcGauge(value: Float, min: Float, max: Float, color: Color, modifier: Modifier = Modifier) {
    val track = outline
    val fraction = ((value - min) / (max - min)).coerceIn(0f, 1f)
    Canvas(modifier.aspectRatio(2f)) {
        val stroke = 8.dp.toPx()
        val diameter = minOf(size.width, size.height * 2) - stroke
        val topLeft = androidx.compose.ui.geometry.Offset((size.width - diameter) / 2, stroke / 2)
        val arcSize = androidx.compose.ui.geometry.Size(diameter, diameter)
        drawArc(track, 135f, 270f, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        drawArc(color, 135f, 270f * fraction, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

private val clockFormat = DateTimeFormatter.ofPattern("HH:mm:ss")

/** The local clock time of an ISO time stamp, e.g. "14:05:09". */
fun clockTime(timestamp: String): String =
    Instant.parse(timestamp).atZone(ZoneId.systemDefault()).format(clockFormat)

/** How long ago timestamp was ("just now", "5 min ago"), refreshed every 30 seconds. */
@Composable
fun rememberRelativeTime(timestamp: String): String {
    val now by produceState(Instant.now(), timestamp) {
        while (true) {
            delay(30_000)
            value = Instant.now()
        }
    }
    val seconds = Duration.between(Instant.parse(timestamp), now).seconds
    return when {
        seconds < 60 -> "just now"
        seconds < 3_600 -> "${seconds / 60} min ago"
        seconds < 86_400 -> "${seconds / 3_600} h ago"
        else -> "${seconds / 86_400} d ago"
    }
}
