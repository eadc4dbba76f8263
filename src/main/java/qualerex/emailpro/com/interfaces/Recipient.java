package qualerex.emailpro.com.interfaces;

public final class Recipient {

	public String type;
	public String address;
	public String name;

	@Override
	public boolean equals(Object object) {
		// The argument must be a Recipient with all three fields non-null.
		final Recipient other = (Recipient) object;
		return (other.type.equals(type) && other.address.equals(address) && other.name.equals(name));
	}

	@Override
	public String toString() {
		return name+"--"+address+"--"+type;
	}
}
