/*
 * Parcelable creator that rebuilds an Account from a parcel and allocates Account arrays of the
 * requested size.
 */
package qualerex.emailpro.com.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

final class AccountCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel p) {
        return new Account(p);
    }

    public final Object[] newArray(int size) {
        return new Account[size];
    }
}
