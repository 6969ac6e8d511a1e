/*
 * STAND-IN for the app store's billing service (real-money purchases), which can't be had here.
 * Nothing is charged and no store is contacted: every purchase answers unpaid. Only test code may
 * switch it to answer paid (setAnswerPaidForTests); the game itself never calls that setter.
 */
package standin.billing;

public final class BillingStandIn {

    private static volatile boolean answerPaid = false;

    private BillingStandIn() {}

    /** Asks the store to buy productId; true only when the purchase was paid. */
    public static boolean purchase(String productId) {
        return answerPaid;
    }

    /** FOR TESTS ONLY: true makes later purchases answer paid, false restores the unpaid default. */
    public static void setAnswerPaidForTests(boolean paid) {
        answerPaid = paid;
    }
}
