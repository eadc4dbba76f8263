/*
 * Holds per-chip state taken from a recipient entry, and both chip span types delegate to it. Ids
 * and names are copied once at construction, and only the selection flag and custom display text
 * change afterwards.
 */
package qualerex.emailpro.com.chips.span;

import qualerex.emailpro.com.chips.RecipientEntry;

import android.text.TextUtils;

final class ChipData implements Chip {

  private final CharSequence displayName;
  private final CharSequence address;
  private final long contactId;
  private final long dataId;
  private final RecipientEntry entry;
  private boolean selected = false;
  private CharSequence customText;

  public ChipData(final RecipientEntry entry) {
    this.displayName = entry.getDisplayName();
    // This trimmed copy is used only by toString.
    this.address = entry.getDestination().trim();
    this.contactId = entry.getContactId();
    this.dataId = entry.getDataId();
    this.entry = entry;
  }

  @Override
  public void setSelected(final boolean selected) {
    this.selected = selected;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public long getContactId() {
    return contactId;
  }

  @Override
  public long getDataId() {
    return dataId;
  }

  @Override
  public RecipientEntry getEntry() {
    return entry;
  }

  @Override
  public void setDisplayText(final String displayText) {
    // Null or empty text is stored as given, so getDisplayText falls back to the destination.
    // Other text is trimmed, so " Ann " is stored as "Ann".
    if (TextUtils.isEmpty(displayText)) {
      customText = displayText;
    } else {
      customText = displayText.trim();
    }
  }

  @Override
  public CharSequence getDisplayText() {
    return !TextUtils.isEmpty(customText) ? customText : entry.getDestination();
  }
  
	public String toString(){
		return displayName+" <"+address+">"; 
	}
}
