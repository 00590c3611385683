package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity linking a stop to a line in one direction, with the stop's order on that path.
 * The key is generated; id is the server's stop-line id. The stop and line are foreign objects
 * holding only their ids unless refreshed; Stop and Line list their stop lines through them.
 */
@DatabaseTable(tableName = StopLine.TABLE_NAME)
public class StopLine {

    public static final String TABLE_NAME = "StopLine";
    public static final String GENERATED_ID = "generatedId";
    public static final String ID = "id";
    public static final String STOP = "stop";
    public static final String LINE = "line";
    public static final String IS_RETURN = "isReturn";
    public static final String ORDER_PATH = "orderPath";

    @DatabaseField(columnName = GENERATED_ID, generatedId = true)
    private int generatedId;

    @DatabaseField(columnName = ID)
    private int id;

    @DatabaseField(columnName = STOP, foreign = true, foreignAutoRefresh = false)
    private Stop stop;

    @DatabaseField(columnName = LINE, foreign = true, foreignAutoRefresh = false)
    private Line line;

    @DatabaseField(columnName = IS_RETURN)
    private boolean isReturn;

    @DatabaseField(columnName = ORDER_PATH)
    private int orderPath;

    public StopLine() {
        // for ORMLite
    }

    public StopLine(int id, Stop stop, Line line, boolean isReturn, int orderPath) {
        this.id = id;
        this.stop = stop;
        this.line = line;
        this.isReturn = isReturn;
        this.orderPath = orderPath;
    }

    public StopLine(StopLine stopLine) {
        this.generatedId = stopLine.generatedId;
        this.id = stopLine.id;
        this.stop = stopLine.stop;
        this.line = stopLine.line;
        this.isReturn = stopLine.isReturn;
        this.orderPath = stopLine.orderPath;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public boolean isReturn() {
        return isReturn;
    }

    public int getOrderPath() {
        return orderPath;
    }
}
