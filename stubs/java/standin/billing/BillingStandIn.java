/*
 * STAND-IN for the app store's billing service (real-money purchases), which can't be had here.
 * Nothing is charged and no store is contacted: every purchase answers unpaid. There is no switch to
 * answer paid; only test code may flip answerPaid, from the tests themselves.
 */
package standin.billing;

public final class BillingStandIn {

    private static boolean answerPaid = false;

    private BillingStandIn() {}

    /** Asks the store to buy productId; true only when the purchase was paid. */
    public static boolean purchase(String productId) {
        return answerPaid;
    }
}
