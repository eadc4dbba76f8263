/*
 * Invisible chip span: it keeps recipient data attached to a stretch of text but renders nothing
 * and reports zero width, so the covered characters vanish from layout. Chip methods forward to a
 * private ChipData.
 */
package qualerex.emailpro.com.chips.span;

import qualerex.emailpro.com.chips.RecipientEntry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

/**
 * Chip span that draws nothing and takes up no space.
 */
public final class TextChip extends ReplacementSpan implements BoundedChip {

  private final ChipData data;

  public TextChip(final RecipientEntry entry) {
    data = new ChipData(entry);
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

  /**
   * Leaving draw empty is what hides the text this span replaces.
   */
  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                   Paint paint) {
    // Do nothing.
  }

  /**
   * Returning 0 gives the span no horizontal width, and fm is left untouched.
   */
  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    return 0;
  }

  @Override
  public Rect getBounds() {
    // Returns a new empty rectangle on each call, matching the zero size reported by getSize.
    return new Rect(0, 0, 0, 0);
  }
}
