/*
 * Maps a Simple XML tariff response whose TariffList sits inside an XML element under response. A
 * Tariff carries origin and destination refs, an optional LinePrice with its Price entries, and
 * inline Combinations. Each Combination pairs an OriginDestination of two stops with its own
 * LinePrice. All mappings are non-strict and optional, so missing parts come back as null, 0 or
 * false.
 */
package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class PricesResponseXML {

    @Element(name = "TariffList", required = false)
    @Path("XML")
    private Tariff tariff;

    public PricesResponseXML(){
        super();
    }

    public Tariff getTariff() { return tariff; }




    @Root(name = "TariffList", strict = false)
    public static class Tariff {

        @Attribute(name = "orig_ref", required = false)
        private int originRef;
        @Attribute(name = "dest_ref", required = false)
        private int destinationRef;
        /**
         * has_combinations is read as sent and is not checked against combinationList, which stays
         * null when no Combinations element appears.
         */
        @Attribute(name = "has_combinations", required = false)
        private boolean hasCombinations;
        @Element(name = "LinePrice", required = false)
        private Line line;
        /**
         * Inline means each Combinations element sits directly under TariffList and becomes one
         * Combination entry.
         */
        @ElementList(inline = true, name = "Combinations", required = false)
        private List<Combination> combinationList;


        public Tariff(){
            super();
        }

        public int getOriginRef() {
            return originRef;
        }

        public int getDestinationRef() {
            return destinationRef;
        }

        public boolean hasCombinations() {
            return hasCombinations;
        }

        public Line getLine() {
            return line;
        }

        public List<Combination> getCombinationList() {
            return combinationList;
        }
    }



    @Root(name = "LinePrice", strict = false)
    public static class Line {

        @Attribute(name = "ref", required = false)
        private String ref;
        /**
         * Price elements are inline, directly under LinePrice, with one list entry per element.
         */
        @ElementList(inline = true, name = "Price", required = false)
        private List<Price> priceList;

        public Line() {
            super();
        }

        public String getRef() {
            return ref;
        }

        public List<Price> getPriceList() {
            return priceList;
        }
    }



    @Root(name = "Price", strict = false)
    public static class Price {

        @Attribute(name = "name", required = false)
        private String name;
        /**
         * amount is parsed as an int and is 0 when absent, while alt_amount is kept as raw text.
         */
        @Attribute(name = "amount", required = false)
        private int amount;
        @Attribute(name = "alt_amount", required = false)
        private String alternativeAmount;

        public Price() {
            super();
        }

        public String getName() {
            return name;
        }

        public int getAmount() {
            return amount;
        }

        public String getAlternativeAmount() {
            return alternativeAmount;
        }
    }


    /**
     * Stop declares no root name, so it is matched through the Origin and Destination element
     * names in OriginDestination. Its id attribute is stored in codName.
     */
    @Root(strict = false)
    public static class Stop {

        @Attribute(name = "id", required = false)
        String codName;
        @Attribute(name = "name", required = false)
        String name;

        public Stop(){ super(); }

        public String getCodName() {
            return codName;
        }

        public String getName() {
            return name;
        }
    }

    @Root(name = "OriginDestination", strict = false)
    public static class OriginDestination {


        @Element(name = "Origin", required = false)
        private Stop origin;
        @Element(name = "Destination", required = false)
        private Stop destination;

        public OriginDestination(){
            super();
        }

        public Stop getOrigin() {
            return origin;
        }

        public Stop getDestination() {
            return destination;
        }
    }


    /**
     * Combination maps each Combinations element. OriginDestination and LinePrice are each
     * optional and stay null when absent.
     */
    @Root(name = "Combinations", strict = false)
    public static class Combination {

        @Element(name = "OriginDestination", required = false)
        private OriginDestination originDestination;
        @Element(name = "LinePrice", required = false)
        private Line line;

        public Combination(){
            super();
        }

        public OriginDestination getOriginDestination() {
            return originDestination;
        }

        public Line getLine() {
            return line;
        }
    }
}
