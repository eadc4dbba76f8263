/*
 * Contract shared by recipient chips: selection state, contact and data ids, the backing entry and
 * editable display text.
 */
package qualerex.emailpro.com.chips.span;

import qualerex.emailpro.com.chips.RecipientEntry;

interface Chip {
  void setSelected(boolean selected);

  boolean isSelected();

  long getContactId();

  long getDataId();

  RecipientEntry getEntry();

  void setDisplayText(String displayText);

  CharSequence getDisplayText();
}
