/*
 * Plain mutable record for one mail account that can travel as a Parcel, for example in Intents
 * and Bundles. A Parcel carries no field names, so the Parcel constructor and writeToParcel must
 * list the fields in the same sequence with the same types. A new field has to be added at the
 * same place in both, or every later field reads garbage. isDefault travels as an int, 1 for true
 * and 0 for false.
 */
package qualerex.emailpro.com.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the accounts table: the account's name and its incoming and outgoing servers.
 */
public class Account implements Parcelable {

	public String fullUsername;
	public String shortUsername;
	public int totalMessages;
	public boolean isDefault;
	public String incomingHost;
	public int incomingPort;
	public String incomingProtocol;
	public String outgoingHost;
	public int outgoingPort;
	public String outgoingProtocol;
	public String socketFactory;

	/**
	 * Leaves every String null, the ints 0 and isDefault false until the caller sets the fields.
	 */
	public Account() {

	}

	public Account(String fullUsername, String shortUsername, int totalMessages, boolean isDefault,
			String incomingHost, int incomingPort, String incomingProtocol,
			String outgoingHost, int outgoingPort, String outgoingProtocol,
			String socketFactory) {
		this.fullUsername = fullUsername;
		this.shortUsername = shortUsername;
		this.totalMessages = totalMessages;
		this.isDefault = isDefault;
		this.incomingHost = incomingHost;
		this.incomingPort = incomingPort;
		this.incomingProtocol = incomingProtocol;
		this.outgoingHost = outgoingHost;
		this.outgoingPort = outgoingPort;
		this.outgoingProtocol = outgoingProtocol;
		this.socketFactory = socketFactory;
	}

	public Account(Parcel p) {
		// Read in the order writeToParcel writes.
		fullUsername = p.readString();
		shortUsername = p.readString();
		totalMessages = p.readInt();
		// Any value other than 1 reads as false.
		isDefault = p.readInt() == 1;
		incomingHost = p.readString();
		incomingPort = p.readInt();
		incomingProtocol = p.readString();
		outgoingHost = p.readString();
		outgoingPort = p.readInt();
		outgoingProtocol = p.readString();
		socketFactory = p.readString();
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullUsername);
		dest.writeString(shortUsername);
		dest.writeInt(totalMessages);
		dest.writeInt(isDefault ? 1 : 0);
		dest.writeString(incomingHost);
		dest.writeInt(incomingPort);
		dest.writeString(incomingProtocol);
		dest.writeString(outgoingHost);
		dest.writeInt(outgoingPort);
		dest.writeString(outgoingProtocol);
		dest.writeString(socketFactory);
	}

	/**
	 * Android finds the unparcelling factory through a public static field with exactly this name,
	 * so the name must not change.
	 */
	public static final Parcelable.Creator CREATOR = new AccountCreator();
}
