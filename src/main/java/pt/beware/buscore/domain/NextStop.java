/*
 * Describes one upcoming departure, a line id plus a destination Stop with flags for ETA and
 * highlighting, and collects StopPoint entries for it. Instances sort by line id, then by
 * destination name.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.List;

public class NextStop implements Comparable<NextStop> {

	private String id;
	private int lineId;
	private Stop destinationStop;
	private boolean hasETA;
	private boolean isHighlighted;
	
	/**
	 * Both constructors create this list, so addStopPoint works without a setter call.
	 */
	private List<StopPoint> stopPointList;
	
	public NextStop() {
		stopPointList = new ArrayList<StopPoint>();
	}
	
	public NextStop(String id, int lineId, Stop destinationStop, boolean hasETA) {
		this.id = id;
		this.lineId = lineId;
		this.destinationStop = destinationStop;
		this.hasETA = hasETA;
		
		stopPointList = new ArrayList<StopPoint>();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getLineId() {
		return lineId;
	}
	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
	public Stop getDestinationStop() {
		return destinationStop;
	}
	public void setDestinationStop(Stop destinationStop) {
		this.destinationStop = destinationStop;
	}
	public void setHasETA(boolean hasETA) {
		this.hasETA = hasETA;
	}
	public boolean hasETA() {
		return hasETA;
	}
	public void setHighlighted(boolean isHighlighted) {
		this.isHighlighted = isHighlighted;
	}
	public boolean isHighlighted() {
		return isHighlighted;
	}
	public List<StopPoint> getStopPointList() {
		return stopPointList;
	}
	public void setStopPointList(List<StopPoint> stopPointList) {
		this.stopPointList = stopPointList;
	}
	
	@Override
	public int compareTo(NextStop another) {
		int result = this.getLineId() - another.getLineId();
		
		if (result == 0) {
			result = this.getDestinationStop().getName().compareTo(another.getDestinationStop().getName());
		}
		
		return result;
	}
	
	public void addStopPoint(StopPoint sp) {
		stopPointList.add(sp);
	}
	
}
