/*
 * Carries one guide step, a description and a drawable resource id, as a Parcelable so it can
 * travel in fragment arguments.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetGuide implements Parcelable {
    public String description;
    public int iconRes;

    public WidgetGuide(String description, int iconRes){
        this.description = description;
        this.iconRes = iconRes;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel out, final int flag) {
        // Written as a string and then an int; the Parcel constructor must read them back in the
        // same order.
        out.writeString(description);
        out.writeInt(iconRes);
    }

    /**
     * Android requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<WidgetGuide> CREATOR = new Parcelable.Creator<WidgetGuide>() {
        @Override
        public WidgetGuide createFromParcel (final Parcel in) {
            return new WidgetGuide(in);
        }

        @Override
        public WidgetGuide[] newArray (final int size) {
            return new WidgetGuide[size];
        }
    };

    protected WidgetGuide (Parcel in) {
        description = in.readString();
        iconRes = in.readInt();
    }
}
