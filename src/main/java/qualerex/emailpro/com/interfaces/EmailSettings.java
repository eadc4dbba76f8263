/*
 * Carries incoming and outgoing server settings across a Parcel as one string array. The
 * constructor and writeToParcel must keep the same seven-field order, and CREATOR rebuilds
 * instances through EmailSettingsCreator.
 */
package qualerex.emailpro.com.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailSettings implements Parcelable {
	
	public String incomingHost;
	public String incomingPort;
	public String incomingProtocol;
	public String outgoingHost;
	public String outgoingPort;
	public String outgoingProtocol;
	public String socketFactory;
	
	public EmailSettings(){
		
	}
	
	public EmailSettings(Parcel p) {
        // The size must equal the seven strings written by writeToParcel, and data[i] must follow
        // that order.
        String[] data = new String[7];

        p.readStringArray(data);
        
        incomingHost = data[0];
        incomingPort = data[1];
        incomingProtocol = data[2];
        outgoingHost = data[3];
        outgoingPort = data[4];
        outgoingProtocol = data[5];
        socketFactory = data[6];
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 // Null fields are written as null entries and read back as null.
		 dest.writeStringArray(new String[] {
				 	incomingHost,
				 	incomingPort,
				 	incomingProtocol,
				 	outgoingHost,
				 	outgoingPort,
				 	outgoingProtocol,
		            socketFactory});
	}

	public static final Parcelable.Creator CREATOR = new EmailSettingsCreator();

}
