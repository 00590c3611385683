/*
 * Holds a mutable list of BNotification objects behind a getter and setter; the list starts null
 * until it is set.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;

public class BNotificationList {

	private ArrayList<BNotification> notifications;

	public ArrayList<BNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(ArrayList<BNotification> notifications) {
		this.notifications = notifications;
	}

}
