// Stand-in for MRGS's billing callbacks.
package ru.mail.mrgservice;

import java.util.ArrayList;

public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem purchase, String error);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem purchase, String error);
}
