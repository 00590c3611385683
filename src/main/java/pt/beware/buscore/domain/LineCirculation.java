/*
 * Holds two ordered lists of LineCirculationItem, one for the outgoing direction exposed as lines
 * or stops and one for the return direction.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;

public class LineCirculation {

	private ArrayList<LineCirculationItem> stops;
	private ArrayList<LineCirculationItem> linesReturn;
		
	
	/**
	 * Both lists start empty so the add methods work at once; setLines and setLinesReturn replace
	 * the list object they append to.
	 */
	public LineCirculation() {
		this.stops=new ArrayList<LineCirculationItem>();
		this.linesReturn=new ArrayList<LineCirculationItem>();
	}

	public void setLines(ArrayList<LineCirculationItem> stops) {
		this.stops = stops;
	}

	public ArrayList<LineCirculationItem> getLines() {
		return stops;
	}

	public void setLinesReturn(ArrayList<LineCirculationItem> linesReturn) {
		this.linesReturn = linesReturn;
	}

	public ArrayList<LineCirculationItem> getLinesReturn() {
		return linesReturn;
	}
	
	public void addStop(LineCirculationItem stop){
		this.stops.add(stop);
	
	}
	public void addLineReturn(LineCirculationItem stopreturn){
		this.linesReturn.add(stopreturn);
	}
	

}
