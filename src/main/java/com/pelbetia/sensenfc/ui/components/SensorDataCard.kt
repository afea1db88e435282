/*
 * Shows a row of sensor tiles, one per SensorData entry, each with a gauge, the value and its
 * unit, and a short verbal rating. MetricTile passes the entry's magnitude name to presentationOf,
 * which returns the colour, the gauge range and a rating function. Names other than "Temperature"
 * or "Humidity" get kliskBlue, a 0–100 range and an empty rating, so no rating text is shown for
 * them.
 */
package com.pelbetia.sensenfc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelbetia.sensenfc.model.SensorData
import com.pelbetia.sensenfc.ui.theme.humidityColor
import com.pelbetia.sensenfc.ui.theme.kliskBlue
import com.pelbetia.sensenfc.ui.theme.tempColor

import java.util.Locale

/** Live snapshot — tiles side by side. */
@Composable
fun SensorDataCard(sensorData: List<SensorData>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile gets weight 1f, so tiles share the width equally; an empty list leaves an
        // empty row.
        sensorData.forEach { data -> MetricTile(data, Modifier.weight(1f)) }
    }
}

@Composable
fun MetricTile(data: SensorData, modifier: Modifier = Modifier) {
    // The match is on the exact magnitude string, so any other spelling falls to the default
    // presentation.
    val p = presentationOf(data.magnitude)
    Panel(modifier = modifier, padding = 14) {
        SectionLabel(data.magnitude, color = p.color)

        Spacer(Modifier.height(6.dp))
        ArcGauge(
            value = data.value,
            min = p.min,
            max = p.max,
            color = p.color,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Locale.US keeps a decimal point in every locale; for example, 21.37 is shown as
            // "21.4".
            Text(text = String.format(Locale.US, "%.1f", data.value), style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.width(3.dp))
            Text(
                text = data.unitShort,
                modifier = Modifier.padding(bottom = 3.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        val desc = p.describe(data.value)
        // Only the default presentation returns an empty rating, which skips this text.
        if (desc.isNotEmpty()) {
            Text(
                text = desc,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 2.dp),
                color = p.color,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Holds the gauge colour, the gauge bounds passed to ArcGauge, and the function that turns a value
 * into a rating label.
 */
private data class Presentation(
    val color: Color,
    val min: Float,
    val max: Float,
    val describe: (Float) -> String,
)

/**
 * remember keeps each rating lambda across recompositions instead of building a new one every
 * time.
 */
@Composable
private fun presentationOf(magnitude: String): Presentation = when (magnitude) {
    "Temperature" -> Presentation(
        tempColor, -20f, 60f,
        remember {
            { t: Float ->
                when {
                    t < 0 -> "Freezing"
                    t < 18 -> "Cool"
                    // The bounds are inclusive at 26, so 18 and 26 give "Comfortable" and 26.1
                    // gives "Warm".
                    t <= 26 -> "Comfortable"
                    else -> "Warm"
                }
            }
        },
    )
    "Humidity" -> Presentation(
        humidityColor, 0f, 100f,
        remember {
            { h: Float ->
                when {
                    h < 30 -> "Dry"
                    // 60 gives "Comfortable", 80 gives "Humid" and 80.5 gives "Very humid".
                    h <= 60 -> "Comfortable"
                    h <= 80 -> "Humid"
                    else -> "Very humid"
                }
            }
        },
    )
    else -> Presentation(kliskBlue, 0f, 100f, remember { { _: Float -> "" } })
}
