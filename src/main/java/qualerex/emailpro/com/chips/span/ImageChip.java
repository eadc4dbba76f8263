/*
 * Chip span drawn as an image: ImageSpan renders the drawable, while each Chip method forwards to
 * a private ChipData built from the entry.
 */
package qualerex.emailpro.com.chips.span;

import qualerex.emailpro.com.chips.RecipientEntry;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image representation of a chip. Displays a given drawable directly.
 */
public final class ImageChip extends ImageSpan implements BoundedChip {

  private final ChipData data;

  /**
   * verticalAlignment is passed to ImageSpan unchanged and decides how the image sits relative to
   * the text line.
   */
  public ImageChip(final Drawable drawable, final RecipientEntry entry, int verticalAlignment) {
    super(drawable, verticalAlignment);
    this.data = new ChipData(entry);
  }

  @Override
  public void setSelected(final boolean selected) {
    data.setSelected(selected);
  }

  @Override
  public boolean isSelected() {
    return data.isSelected();
  }

  @Override
  public long getContactId() {
    return data.getContactId();
  }

  @Override
  public long getDataId() {
    return data.getDataId();
  }

  @Override
  public RecipientEntry getEntry() {
    return data.getEntry();
  }

  @Override
  public void setDisplayText(final String displayText) {
    data.setDisplayText(displayText);
  }

  @Override
  public CharSequence getDisplayText() {
    return data.getDisplayText();
  }

  @Override
  public Rect getBounds() {
    // Bounds come from the drawable, so they are whatever was last set on it. The returned Rect
    // may be the drawable's own object and should not be modified.
    return getDrawable().getBounds();
  }
  
  @Override
  public String toString() {
    return data.toString();
  }
}
