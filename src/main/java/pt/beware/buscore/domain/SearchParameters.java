/*
 * Bundles the choices of a trip search (origin and destination zones and stops, a line, departure
 * and optional return dates, and a direct-only flag) so they can be passed between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * field order: five nested parcelables, departure millis, return millis with 0 standing for no
 * return, then the flag as one byte. Everything else is plain get and set with no validation.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class SearchParameters implements Parcelable {
    private OperatorZone originOperatorZone;
    private OperatorZone destinationOperatorZone;
    private Stop originStop;
    private Stop destinationStop;
    private Line line;
    /**
     * Must be non-null before writeToParcel, which calls getTimeInMillis on it unconditionally.
     */
    private Calendar dateDeparture;
    private Calendar dateReturn;
    /**
     * Written to the Parcel last.
     */
    private boolean onlyDirect;

    public SearchParameters() {

    }

    /**
     * Each nested object is read with its own class's loader; a null written by writeParcelable
     * comes back as null.
     */
    private SearchParameters(Parcel in) {
        this.originOperatorZone = in.readParcelable(OperatorZone.class.getClassLoader());
        this.destinationOperatorZone = in.readParcelable(OperatorZone.class.getClassLoader());
        this.originStop = in.readParcelable(Stop.class.getClassLoader());
        this.destinationStop = in.readParcelable(Stop.class.getClassLoader());
        this.line = in.readParcelable(Line.class.getClassLoader());

        long dd = in.readLong();
        // A fresh Calendar from getInstance carries the receiving side's default time zone and
        // locale; only the instant is restored.
        Calendar dd_cal = Calendar.getInstance();
        dd_cal.setTimeInMillis(dd);

       this.dateDeparture = dd_cal;
        long rt = in.readLong();
        // 0 is the sentinel for no return date, so a return date set exactly at the epoch instant
        // also comes back as null.
        if (rt == 0) {
            this.dateReturn = null;
        }
        else {
            Calendar rt_cal = Calendar.getInstance();
            rt_cal.setTimeInMillis(rt);
            this.dateReturn = rt_cal;
        }
        this.onlyDirect = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originOperatorZone, flags);
        dest.writeParcelable(destinationOperatorZone, flags);
        dest.writeParcelable(originStop, flags);
        dest.writeParcelable(destinationStop, flags);
        dest.writeParcelable(line, flags);
        dest.writeLong(dateDeparture.getTimeInMillis());
        // Writes 0 for a missing return date so the reader can tell the two cases apart without an
        // extra flag.
        if (dateReturn == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(dateReturn.getTimeInMillis());
        }
        // The boolean travels as a byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (onlyDirect ? 1 : 0));
    }

    public static final Creator<SearchParameters> CREATOR = new Creator<SearchParameters>() {

        @Override
        public SearchParameters createFromParcel(Parcel source) {
            return new SearchParameters(source);
        }

        @Override
        public SearchParameters[] newArray(int size) {
            return new SearchParameters[size];
        }
    };

    public OperatorZone getOriginOperatorZone() {
        return originOperatorZone;
    }

    public void setOriginOperatorZone(OperatorZone originOperatorZone) {
        this.originOperatorZone = originOperatorZone;
    }

    public OperatorZone getDestinationOperatorZone() {
        return destinationOperatorZone;
    }

    public void setDestinationOperatorZone(
            OperatorZone destinationOperatorZone) {
        this.destinationOperatorZone = destinationOperatorZone;
    }

    public Stop getOriginStop() {
        return originStop;
    }

    public void setOriginStop(Stop originStop) {
        this.originStop = originStop;
    }

    public Stop getDestinationStop() {
        return destinationStop;
    }

    public void setDestinationStop(Stop destinationStop) {
        this.destinationStop = destinationStop;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public Calendar getDateDeparture() {
        return dateDeparture;
    }

    public void setDateDeparture(Calendar dateDeparture) {
        this.dateDeparture = dateDeparture;
    }

    public Calendar getDateReturn() {
        return dateReturn;
    }

    public void setDateReturn(Calendar dateReturn) {
        this.dateReturn = dateReturn;
    }

    public boolean isOnlyDirect() {
        return onlyDirect;
    }

    public void setOnlyDirect(boolean onlyDirect) {
        this.onlyDirect = onlyDirect;
    }
}
