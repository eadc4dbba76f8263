package qualerex.emailpro.com.interfaces;

import android.text.TextUtils;

public final class Recipient {

	public String type;
	public String address;
	public String name;

	@Override
	public boolean equals(Object object) {
		// The argument must be a Recipient; any of its fields may be null.
		final Recipient other = (Recipient) object;
		return (TextUtils.equals(other.type, type) && TextUtils.equals(other.address, address) && TextUtils.equals(other.name, name));
	}

	@Override
	public String toString() {
		return name+"--"+address+"--"+type;
	}
}
