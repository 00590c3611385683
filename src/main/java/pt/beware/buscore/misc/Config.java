/*
 * Hands out one lazily created Config, a BusProfile, through getProfile, plus a static generate_db
 * flag that starts false.
 */
package pt.beware.buscore.misc;

import pt.beware.buscore.profiles.BusProfile;

public class Config extends BusProfile{

	private static Config profile;

	public static boolean generate_db = false;
	
	public static Config getProfile(){
		if(profile==null){
			profile = new Config();
		}
		return profile;
	}
	
}
