/*
 * Pairs a line with a direction flag telling whether it is the return trip; the one-argument
 * constructor leaves the flag false.
 */
package pt.beware.buscore.misc;

import pt.beware.buscore.domain.Line;

public class LineOrientation {
    private boolean isReturn;
    private Line line;

    public LineOrientation(Line line) {
        this.line = line;
    }

    public LineOrientation(Line line, boolean isReturn) {
        this.isReturn = isReturn;
        this.line = line;
    }

    public boolean isReturn() {
        return isReturn;
    }

    public void setReturn(boolean isReturn) {
        this.isReturn = isReturn;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }
}
