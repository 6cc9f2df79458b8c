/*
 * Compose rows for a subject picker. SubjectItem draws a dot in the subject's stored colour, the
 * name on one line and a dots icon, with separate tap targets for the row and the icon.
 * AddSubjectItem is a single-line text row. Both apply listItemBackground with the caller's shape
 * and colour before clickable and padding.
 */
package subjectcomponents

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import listitems.listItemBackground
import theme.primaryTextColor
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject

/** A subject row of a picker: its colour dot and name; a tap picks it, the dots open its options. */
@Composable
fun SubjectItem(modifier: Modifier, subject: Subject, color: Color, onClick: () -> Unit, onOptions: () -> Unit, shape: Shape) {
    // The background and clickable come before the start padding, so both span the whole row. Rows
    // are at least 56dp tall even when the text is short.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .listItemBackground(shape, color)
            .clickable(onClick = onClick)
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // subject.color is read as an ARGB Int. The dot does not use the row's color parameter,
        // which goes only to the background.
        Box(Modifier.size(12.dp).background(Color(subject.color), CircleShape))
        // weight(1f) gives the name all the width left after the dot and icon. A long name ends in
        // an ellipsis on one line, and a null name shows as empty.
        Text(
            text = subject.name.orEmpty(),
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 16.dp),
            color = primaryTextColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The icon's own clickable sits inside the row, so tapping it calls onOptions, not
        // onClick. Padding after clickable makes the target 56dp (16 + 24 + 16) while the icon
        // itself stays 24dp.
        Image(
            painter = painterResource(R.drawable.ic_dots_vertical_grey600_24dp),
            contentDescription = null,
            modifier = Modifier.clickable(onClick = onOptions).padding(16.dp).size(24.dp)
        )
    }
}

/** The row that adds a subject, at the top of a picker's list. */
@Composable
fun AddSubjectItem(modifier: Modifier, shape: Shape, onClick: () -> Unit) {
    // The row has no fill of its own (transparent) but still passes the caller's shape to
    // listItemBackground. Padding after clickable keeps the 16dp margin around the text tappable.
    Text(
        text = stringResource(R.string.label_add_subject),
        modifier = modifier
            .fillMaxWidth()
            .listItemBackground(shape, Color.Transparent)
            .clickable(onClick = onClick)
            .padding(16.dp),
        color = primaryTextColor(),
        maxLines = 1
    )
}
