package pt.beware.buscore.domain;

/**
 * An entry of a StopCirculation. No member of it is read anywhere.
 */
public class StopTimeItem {
}
