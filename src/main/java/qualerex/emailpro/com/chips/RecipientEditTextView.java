/*
 * Renders each finished recipient address as an image chip over its own text. enableChips installs
 * a watcher that runs after every edit. It first drops chips whose covered text no longer matches
 * their RecipientEntry, then chips every separator-ended run that has none, so an edited address
 * is chipped again on the same pass. getSortedRecipients relies on that watcher: it closes a
 * trailing address with a space, then returns the spans by position.
 */
package qualerex.emailpro.com.chips;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.chips.span.BoundedChip;
import qualerex.emailpro.com.chips.span.ImageChip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Recipient field: every address that is followed by a comma, a semicolon or a space is drawn as
 * a chip. The chips cover the address text, which stays in the field.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

  public RecipientEditTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * From now on finished addresses become chips, also those a picked suggestion completes.
   */
  public void enableChips() {
    addTextChangedListener(new ChipWatcher());
  }

  /**
   * The chips in the order they stand in the field. An address still being typed is finished
   * first, so it counts too.
   */
  public BoundedChip[] getSortedRecipients() {
    final Editable text = getText();
    // The appended space fires the watcher at once, so an unfinished last address is chipped
    // before the spans are read; an empty field gets nothing appended.
    if (text.length() > 0 && !isSeparator(text.charAt(text.length() - 1))) {
      append(" ");
    }
    final Spannable chipText = getText();
    final BoundedChip[] chips = chipText.getSpans(0, chipText.length(), BoundedChip.class);
    // Sorted by start offset: spans starting at 12 and 0 give 12 - 0 = 12, so the one at 0 comes
    // first.
    Arrays.sort(chips, new Comparator<BoundedChip>() {
      @Override
      public int compare(final BoundedChip first, final BoundedChip second) {
        return chipText.getSpanStart(first) - chipText.getSpanStart(second);
      }
    });
    return chips;
  }

  private static boolean isSeparator(final char c) {
    // isWhitespace also counts newlines and tabs as separators.
    return c == ',' || c == ';' || Character.isWhitespace(c);
  }

  /**
   * Draws the address the way the chips_edittext view shows it.
   */
  private BitmapDrawable createChipDrawable(final String address) {
    final TextView chipView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.chips_edittext, null);
    chipView.setText(address);
    final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    chipView.measure(spec, spec);
    // Laying out at the measured size sets the width and height that are read just below.
    chipView.layout(0, 0, chipView.getMeasuredWidth(), chipView.getMeasuredHeight());
    // A bitmap needs at least one pixel each way, also where nothing is measured (no display).
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, chipView.getWidth()), Math.max(1, chipView.getHeight()),
        Bitmap.Config.ARGB_8888);
    chipView.draw(new Canvas(bitmap));
    final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    return drawable;
  }

  /**
   * After each edit: drops the chips whose text was changed and makes chips of the finished
   * addresses that have none.
   */
  private final class ChipWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
      // A chip stays only while its spanned text equals its destination; deleting a character
      // inside it changes that text, so the chip is removed here.
      for (final BoundedChip chip : s.getSpans(0, s.length(), BoundedChip.class)) {
        if (!s.subSequence(s.getSpanStart(chip), s.getSpanEnd(chip)).toString()
            .equals(chip.getEntry().getDestination())) {
          s.removeSpan(chip);
        }
      }
      // start is the first index after the last separator. For "a@x, b" the run 0..3 is chipped,
      // the empty run at the space is skipped, and "b" waits for a separator.
      int start = 0;
      for (int i = 0; i < s.length(); i++) {
        if (isSeparator(s.charAt(i))) {
          // The span check keeps a run that still has its chip from getting a second one.
          if (i > start && s.getSpans(start, i, BoundedChip.class).length == 0) {
            final String address = s.subSequence(start, i).toString();
            // EXCLUSIVE_EXCLUSIVE keeps characters typed right at either edge of the chip outside
            // its span.
            s.setSpan(new ImageChip(createChipDrawable(address), new RecipientEntry(address), ImageSpan.ALIGN_BOTTOM),
                start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          start = i + 1;
        }
      }
    }
  }
}
