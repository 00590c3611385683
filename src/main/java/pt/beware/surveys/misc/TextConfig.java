/*
 * Text style settings that can travel in a Parcel: bold, a colour string, and two sizes. Which
 * size getSize returns depends on the isTablet resource, read when the object is built.
 */
package pt.beware.surveys.misc;

import android.os.Parcel;
import android.os.Parcelable;

import pt.beware.surveys.R;
import pt.beware.surveys.utils.SurveysManager;

public class TextConfig implements Parcelable {
	// Members
	private boolean bold = false;
	private int size = 15; //only used for non-tablet devices
	private int sizeBig = 20; //only used for tablet devices
	private String color = "#000000";
	private boolean isLargeSize; //equivalent to isTablet

	/**
	 * Reads the isTablet resource through SurveysManager's context, which must already be set
	 * before a TextConfig is created.
	 */
	public TextConfig() {
		setLargeSize(SurveysManager.getContext().getResources()
				.getBoolean(R.bool.isTablet));
	}
	
	/**
	 * Field order here (bold, size, color, large flag, sizeBig) must match writeToParcel exactly;
	 * the booleans travel as 1 or 0.
	 */
	public TextConfig(Parcel in) {
		bold = in.readInt() == 1;
		size = in.readInt();
		color = in.readString();
		isLargeSize = (in.readInt()==1);
		sizeBig = in.readInt();
	}
	
	public boolean isBold() {
		return bold;
	}
	public void setBold(boolean bold) {
		this.bold = bold;
	}
	public int getSize() {
		// On a large device this returns sizeBig even after setSize: setSize(30) still gives 20
		// there, because setSize only changes the smaller size.
		return isLargeSize?sizeBig:size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bold?1:0);
		dest.writeInt(size);
		dest.writeString(color);
		dest.writeInt(isLargeSize?1:0);
		dest.writeInt(sizeBig);
	}
	
	public static final Parcelable.Creator<TextConfig> CREATOR
    = new Parcelable.Creator<TextConfig>() {
		    public TextConfig createFromParcel(Parcel in) {
		        return new TextConfig(in);
		    }
	
		    public TextConfig[] newArray(int size) {
		        return new TextConfig[size];
		    }
	};

	/**
	 * Picks which of the two sizes getSize returns; the constructor sets it from the device
	 * resource, and calling this afterwards overrides that choice.
	 */
	public void setLargeSize(boolean isLargeSize) {
		this.isLargeSize = isLargeSize;
	}
	
	
}
