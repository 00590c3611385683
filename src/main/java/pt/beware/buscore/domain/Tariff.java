/*
 * Holds a trip's fares in one of two shapes, chosen by the constructor flag: a list of
 * origin/destination combinations or a sparse array of line prices. The flag only records which
 * shape is meant. The collections are filled later through setters, so either getter returns null
 * until its setter runs. Combination and Price can be built from a PricesResponse or a
 * PricesResponseXML object, while LinePrice comes only from PricesResponse. The nested price lists
 * are also set afterwards.
 */
package pt.beware.buscore.domain;

import android.util.SparseArray;

import java.util.List;

import pt.beware.buscore.services.serverresponse.PricesResponse;
import pt.beware.buscore.services.serverresponse.PricesResponseXML;

/**
 * The fares of a trip: either price lists per origin/destination combination, or price lists per
 * line keyed 0..n-1 in display order.
 */
public class Tariff {

    private boolean hasCombinations;
    private List<Combination> combinationList;
    /**
     * SparseArray maps int keys to values without boxing the keys. Keys run 0..n-1 in display
     * order.
     */
    private SparseArray<LinePrice> linePriceSparseArray;

    public Tariff(boolean hasCombinations) {
        this.hasCombinations = hasCombinations;
    }

    public boolean hasCombinations() {
        return hasCombinations;
    }

    public List<Combination> getCombinationList() {
        return combinationList;
    }

    public void setCombinationList(List<Combination> combinationList) {
        this.combinationList = combinationList;
    }

    public SparseArray<LinePrice> getLinePriceSparseArray() {
        return linePriceSparseArray;
    }

    public void setLinePriceSparseArray(SparseArray<LinePrice> linePriceSparseArray) {
        this.linePriceSparseArray = linePriceSparseArray;
    }

    /**
     * The prices between one origin and one destination.
     */
    public static class Combination {

        private String originName;
        private String destinationName;
        private List<Price> priceList;

        /**
         * Copies only the names; the price list stays null until setPriceList.
         */
        public Combination(PricesResponse.Combination combination) {
            this.originName = combination.getOriginName();
            this.destinationName = combination.getDestinationName();
        }

        public Combination(PricesResponseXML.Combination combination) {
            // A missing origin/destination block leaves both names null. A block with only one
            // side leaves the other name null.
            PricesResponseXML.OriginDestination od = combination.getOriginDestination();
            if (od != null) {
                this.originName = od.getOrigin() != null ? od.getOrigin().getName() : null;
                this.destinationName = od.getDestination() != null ? od.getDestination().getName() : null;
            }
        }

        public String getOriginName() {
            return originName;
        }

        public String getDestinationName() {
            return destinationName;
        }

        public List<Price> getPriceList() {
            return priceList;
        }

        public void setPriceList(List<Price> priceList) {
            this.priceList = priceList;
        }
    }

    /**
     * The prices of one line of the trip.
     */
    public static class LinePrice {

        private int order;
        private List<Price> priceList;

        /**
         * Keeps only the order; the prices are set afterwards through setPriceList.
         */
        public LinePrice(PricesResponse.LinePrice linePrice) {
            this.order = linePrice.getOrder();
        }

        public List<Price> getPriceList() {
            return priceList;
        }

        public void setPriceList(List<Price> priceList) {
            this.priceList = priceList;
        }
    }

    /**
     * A fare: amount in cents, or -1 for a separator row; the alternative amount, when set, is
     * shown instead of the amount.
     */
    public static class Price {

        private String name;
        private int amount;
        private String alternativeAmount;

        /**
         * Stores the values as given, with no check of the amount or of the alternative.
         */
        public Price(String name, int amount, String alternativeAmount) {
            this.name = name;
            this.amount = amount;
            this.alternativeAmount = alternativeAmount;
        }

        public Price(PricesResponse.Price price) {
            // Both response constructors delegate here, so both response types fill the same three
            // fields the same way.
            this(price.getName(), price.getAmount(), price.getAlternativeAmount());
        }

        public Price(PricesResponseXML.Price price) {
            this(price.getName(), price.getAmount(), price.getAlternativeAmount());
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
}
