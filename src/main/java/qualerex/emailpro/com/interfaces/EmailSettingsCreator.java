/*
 * Parcelable creator used as EmailSettings.CREATOR; it rebuilds settings through the Parcel
 * constructor and allocates typed arrays.
 */
package qualerex.emailpro.com.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

final class EmailSettingsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel p) {
        return new EmailSettings(p);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EmailSettings[size];
    }
}
