/*
 * Holds the single address a chip was built from; every accessor derives from that one final
 * string or from constants.
 */
package qualerex.emailpro.com.chips;

/**
 * The recipient behind one chip: the address as it was typed or picked from the suggestions.
 */
public class RecipientEntry {

  private final String destination;

  public RecipientEntry(final String destination) {
    // No check is made here: a null or empty destination is stored as given.
    this.destination = destination;
  }

  /**
   * The address itself; chips show no separate contact name.
   */
  public String getDisplayName() {
    return destination;
  }

  public String getDestination() {
    return destination;
  }

  /**
   * Chips are made from the address text, so no contact row is linked: both ids are 0.
   */
  public long getContactId() {
    return 0;
  }

  public long getDataId() {
    return 0;
  }
}
