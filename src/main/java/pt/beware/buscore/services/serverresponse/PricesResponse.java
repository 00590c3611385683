package pt.beware.buscore.services.serverresponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer to GetPrices with ReponseMode=json, read by Gson. The keys follow PricesResponseXML.
 * With has_combinations true the prices are in Combinations, otherwise in LinePrice, one entry
 * per line of the trip ordered by display_order (from 1).
 */
public class PricesResponse {

    @SerializedName("has_combinations")
    private boolean hasCombinations;
    @SerializedName("LinePrice")
    private List<LinePrice> linePriceList;
    @SerializedName("Combinations")
    private List<Combination> combinationList;

    public boolean hasCombinations() {
        return hasCombinations;
    }

    public List<LinePrice> getLinePriceList() {
        return linePriceList;
    }

    public List<Combination> getCombinationList() {
        return combinationList;
    }

    public static class LinePrice {

        @SerializedName("display_order")
        private int order;
        @SerializedName("Price")
        private List<Price> priceList;

        public int getOrder() {
            return order;
        }

        public List<Price> getPriceList() {
            return priceList;
        }
    }

    /**
     * amount is in cents; alt_amount, when given, is shown instead of it.
     */
    public static class Price {

        @SerializedName("name")
        private String name;
        @SerializedName("amount")
        private int amount;
        @SerializedName("alt_amount")
        private String alternativeAmount;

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
     * Prices between one origin and one destination; only the first LinePrice entry is read.
     */
    public static class Combination {

        @SerializedName("Origin")
        private Place origin;
        @SerializedName("Destination")
        private Place destination;
        @SerializedName("LinePrice")
        private List<LinePrice> linePriceList;

        public String getOriginName() {
            return origin == null ? null : origin.name;
        }

        public String getDestinationName() {
            return destination == null ? null : destination.name;
        }

        public List<LinePrice> getLinePriceList() {
            return linePriceList;
        }
    }

    public static class Place {

        @SerializedName("name")
        private String name;
    }
}
