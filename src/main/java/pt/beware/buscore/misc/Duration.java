package pt.beware.buscore.misc;

/**
 * A length of time in whole hours and minutes, e.g. 95 minutes is 1 h 35 min.
 */
public class Duration {

    private int hours;
    private int minutes;

    public Duration(int totalMinutes) {
        this.hours = totalMinutes / 60;
        this.minutes = totalMinutes % 60;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
