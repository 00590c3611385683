/*
 * Plain holder for one priced entry: a name and a float amount.
 */
package pt.beware.buscore.domain;

public class PriceItem {
	public String name;
	public float amount;
}
