/*
 * Holds five composable lambdas used as button bodies: two put an icon, an 8 dp gap and a German
 * label in a row, and three hand a single label to NoWrap. Each is a RowScope extension, so it
 * runs only inside a Row-based slot such as a button's content, and as a val it is built once and
 * reused.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R

// Shared button contents for the support screen and its dialogs.
object ComposableSingletonsSupport {
  /**
   * The icon's content description is null, so accessibility services announce only the Text
   * label.
   */
  internal val `lambda$-1682668914`:
      @Composable RowScope.() -> Unit =
      { Icon(painterResource(R.drawable.ic_heart), null); Spacer(Modifier.width(8.dp)); Text("Mit PayPal unterstützen") }

  /**
   * Same icon, spacer and label layout as the lambda above, with the share drawable.
   */
  internal val `lambda$1288976016`:
      @Composable RowScope.() -> Unit =
      { Icon(painterResource(R.drawable.ic_share), null); Spacer(Modifier.width(8.dp)); Text("App teilen") }

  /**
   * This and the next two lambdas carry no icon and only pass their label to NoWrap.
   */
  internal val `lambda$1456648608`:
      @Composable RowScope.() -> Unit =
      { NoWrap("Schließen") }

  internal val `lambda$-639609564`:
      @Composable RowScope.() -> Unit =
      { NoWrap("Später") }

  internal val `lambda$-819208841`:
      @Composable RowScope.() -> Unit =
      { NoWrap("Herunterladen") }
}
