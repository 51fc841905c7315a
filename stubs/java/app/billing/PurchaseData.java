// Stand-in for Google Play in-app billing (outside code, not part of this build): answers unpaid.
package app.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Play in-app billing: the inventory a billing helper query returns (the purchases owned).
 */
public class PurchaseData {
    private final List<Purchase> purchases;

    public PurchaseData(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
