/*
 * Groups StopTimeItem entries by line id, keeping insertion order within each line.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StopCirculation {

	private HashMap<Integer, ArrayList<StopTimeItem>> map = new HashMap<Integer, ArrayList<StopTimeItem>>();

	/**
	 * The first item for a line id creates that line's list; later items append to it.
	 */
	public void addItem(int lineId, StopTimeItem item) {
		if (map.containsKey(lineId)) {
			map.get(lineId).add(item);
		} else {
			map.put(lineId, new ArrayList<StopTimeItem>());
			map.get(lineId).add(item);
		}
	}

	/**
	 * Returns the map's own lists, not copies, in HashMap iteration order, which is tied to
	 * neither line id nor insertion order; an empty map gives an empty list.
	 */
	public ArrayList<ArrayList<StopTimeItem>> getArrayLists() {
		ArrayList<ArrayList<StopTimeItem>> arrayLists = new ArrayList<ArrayList<StopTimeItem>>();
		for (Map.Entry<Integer, ArrayList<StopTimeItem>> entry : map.entrySet()) {
			arrayLists.add(entry.getValue());
		}
		return arrayLists;
	}

	public void setMap (HashMap<Integer, ArrayList<StopTimeItem>> map) {
		this.map = map;
	}

	public HashMap<Integer, ArrayList<StopTimeItem>> getMap () {
		return this.map;
	}


}
