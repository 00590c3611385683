package pt.beware.buscore.domain;

/**
 * An entry of a LineCirculation. No member of it is read anywhere.
 */
public class LineCirculationItem {
}
