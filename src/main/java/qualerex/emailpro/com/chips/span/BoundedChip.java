/*
 * Extends the chip contract with a bounding rectangle for chip spans.
 */
package qualerex.emailpro.com.chips.span;

import android.graphics.Rect;

public interface BoundedChip extends Chip {

  Rect getBounds();
}
