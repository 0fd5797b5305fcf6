/*
 * Describes one registered app token and its device details as plain string fields, and lets
 * Android pass it between components as a Parcelable. writeToParcel and the Parcel constructor
 * move the ten fields in one fixed order.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTokenInfo implements Parcelable {
    public static final String KEY = "AppTokenInfo";
    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AppTokenInfo> CREATOR = new Parcelable.Creator<AppTokenInfo>() {
        @Override
        public AppTokenInfo createFromParcel(Parcel in) {
            return new AppTokenInfo(in);
        }

        @Override
        public AppTokenInfo[] newArray(int size) {
            return new AppTokenInfo[size];
        }
    };

    public String appToken;
    public String authCode;
    public String clientVersion;
    public String pushId;
    public String smartphoneOS;
    public String smartphoneOSVersion;
    public String tanAppType;
    public String deviceFriendlyName;
    public String activated;
    public String lastUsed;

    public AppTokenInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later value into the wrong field.
     */
    protected AppTokenInfo(Parcel in) {
        this.appToken = in.readString();
        this.authCode = in.readString();
        this.clientVersion = in.readString();
        this.pushId = in.readString();
        this.smartphoneOS = in.readString();
        this.smartphoneOSVersion = in.readString();
        this.tanAppType = in.readString();
        this.deviceFriendlyName = in.readString();
        this.activated = in.readString();
        this.lastUsed = in.readString();
    }


    @Override
    public int describeContents() {
        // Zero says the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appToken);
        dest.writeString(this.authCode);
        dest.writeString(this.clientVersion);
        dest.writeString(this.pushId);
        dest.writeString(this.smartphoneOS);
        dest.writeString(this.smartphoneOSVersion);
        dest.writeString(this.tanAppType);
        dest.writeString(this.deviceFriendlyName);
        dest.writeString(this.activated);
        dest.writeString(this.lastUsed);
    }
}
