package lib.common.billing.model;

/**
 * Stand-in for the billing service's status: the stand-in store is reachable and offers the
 * "remove ads" product, though a purchase through it never completes.
 */
public class BillingStatus {

    public boolean canPurchase() {
        return true;
    }

    public boolean hasProduct() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }
}
