/*
 * Gson-mapped price list: a reference number and the items under the LinePrice key.
 */
package pt.beware.buscore.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PriceList {
	public int ref;
	@SerializedName("LinePrice")
	public ArrayList<PriceItem> line;
}
