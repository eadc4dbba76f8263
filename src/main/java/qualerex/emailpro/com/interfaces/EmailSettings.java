package qualerex.emailpro.com.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailSettings implements Parcelable {
	
	public String imapServer;
	public String smtpServer;
	public String username;
	public String password;
	public String port;
	public String securityType;
	public String email;
	
	public EmailSettings(){
		
	}
	
	public EmailSettings(Parcel p) {
        // Seven slots, filled in the order writeToParcel writes them; a new field needs this size,
        // the indices and the write list changed together.
        String[] data = new String[7];

        p.readStringArray(data);
        
        imapServer = data[0];
        smtpServer = data[1];
        username = data[2];
        password = data[3];
        port = data[4];
        securityType = data[5];
        email = data[6];
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 // This order defines the parcel layout that the Parcel constructor reads back.
		 dest.writeStringArray(new String[] {
				 	imapServer,
				 	smtpServer,
				 	username,
				 	password,
				 	port,
				 	securityType,
		            email});
	}

	public static final Parcelable.Creator CREATOR = new EmailSettingsCreator();

}
