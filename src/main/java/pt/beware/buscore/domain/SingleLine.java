/*
 * Copies the id, company id, operator id and name of a trip response line into an object with
 * getters only. The values are fixed at construction.
 */
package pt.beware.buscore.domain;

import pt.beware.buscore.services.serverresponse.TripsResponse;

/**
 * The line of a direct trip.
 */
public class SingleLine {

    private int id;
    private String companyId;
    private int idOperator;
    private String lineName;

    public SingleLine(TripsResponse.SingleLine line) {
        this.id = line.getId();
        this.companyId = line.getCompanyId();
        this.idOperator = line.getIdOperator();
        this.lineName = line.getLineName();
    }

    public int getId() {
        return id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public int getIdOperator() {
        return idOperator;
    }

    public String getLineName() {
        return lineName;
    }
}
