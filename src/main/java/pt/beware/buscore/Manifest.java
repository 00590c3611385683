/*
 * Holds string constants naming two custom permissions for use in code.
 */
package pt.beware.buscore;

public final class Manifest {
  
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "pt.beware.utc.permission.C2D_MESSAGE";
		public static final java.lang.String MAPS_RECEIVE = "pt.beware.utc.permission.MAPS_RECEIVE";
    }
}
