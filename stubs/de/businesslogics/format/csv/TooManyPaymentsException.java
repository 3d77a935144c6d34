/** Stand-in for the maker's banking library: a converted file holds more payments than its order type allows. */
package de.businesslogics.format.csv;

public class TooManyPaymentsException extends Exception {

    private final int count;
    private final int maxCount;

    public TooManyPaymentsException(int count, int maxCount) {
        super("The file holds " + count + " payments, at most " + maxCount + " are allowed");
        this.count = count;
        this.maxCount = maxCount;
    }

    public int getCount() {
        return count;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
