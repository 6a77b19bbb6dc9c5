/*
 * Pairs a division id with its display name, shows the name through toString and can be passed
 * between components as a Parcelable.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Division implements Parcelable {
    private String idDivision;
    private String nombreDivision;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public Division(String idDivision, String nombreDivision) {
        this.idDivision = idDivision;
        this.nombreDivision = nombreDivision;
    }

    public String getIdDivision() {
        return idDivision;
    }

    public void setIdDivision(String idDivision) {
        this.idDivision = idDivision;
    }

    public String getNombreDivision() {
        return nombreDivision;
    }

    public void setNombreDivision(String nombreDivision) {
        this.nombreDivision = nombreDivision;
    }

    @Override
    public String toString() {
        // A widget that renders items with toString shows the division name.
        return this.nombreDivision;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idDivision);
        dest.writeString(this.nombreDivision);
    }


    protected Division(Parcel in) {
        this.idDivision = in.readString();
        this.nombreDivision = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a Division from a parcel.
     */
    public static final Parcelable.Creator<Division> CREATOR = new Parcelable.Creator<Division>() {
        @Override
        public Division createFromParcel(Parcel source) {
            return new Division(source);
        }

        @Override
        public Division[] newArray(int size) {
            return new Division[size];
        }
    };
}
