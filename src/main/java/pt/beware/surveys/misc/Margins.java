/*
 * Four integer margins (left, right, top, bottom) that Android can pass between components as a
 * Parcel. The constructor that reads a Parcel and writeToParcel must use the same field order.
 */
package pt.beware.surveys.misc;

import android.os.Parcel;
import android.os.Parcelable;

public class Margins implements Parcelable {
	// Members
	private int mLeft;
	private int mRight;
	private int mTop;
	private int mBottom;

	public Margins(int left, int right, int top, int bottom) {
		setMarginLeft(left);
		setMarginRight(right);
		setMarginTop(top);
		setMarginBottom(bottom);
	}
	
	/**
	 * Reads in the order left, right, top, bottom, as writeToParcel writes them; changing one
	 * order without the other swaps values, for example turning a left of 8 and right of 0 into a
	 * left of 0 and right of 8.
	 */
	public Margins(Parcel in) {
		mLeft = in.readInt();
		mRight = in.readInt();
		mTop = in.readInt();
		mBottom = in.readInt();
	}
	
	public void setMarginLeft(int left) {
		this.mLeft = left;
	}
	
	public int getMarginLeft() {
		return mLeft;
	}
	
	public void setMarginRight(int right) {
		this.mRight = right;
	}
	
	public int getMarginRight() {
		return mRight;
	}
	
	public void setMarginTop(int top) {
		this.mTop = top;
	}
	
	public int getMarginTop() {
		return mTop;
	}
	
	public void setMarginBottom(int bottom) {
		this.mBottom = bottom;
	}
	
	public int getMarginBottom() {
		return mBottom;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLeft);
		dest.writeInt(mRight);
		dest.writeInt(mTop);
		dest.writeInt(mBottom);
	}

	/**
	 * Android needs this field to rebuild Margins objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Margins> CREATOR
	        = new Parcelable.Creator<Margins>() {
	    public Margins createFromParcel(Parcel in) {
	        return new Margins(in);
	    }

	    public Margins[] newArray(int size) {
	        return new Margins[size];
	    }
	};
}
