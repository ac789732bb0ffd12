/*
 * Stand-in for the billing service that tells whether the game is bought and sells it. The real
 * service is not rebuilt: this one always answers unpaid. Only a test's own call to setPaid may
 * change that; nothing in the game calls it.
 */
package billing;

public final class BillingService {

    private static boolean paid = false;

    /** Whether the game is bought. */
    public static boolean isPaid() {
        return paid;
    }

    /** Asks to buy the game; the answer is whether it is bought now. */
    public static boolean purchase() {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
