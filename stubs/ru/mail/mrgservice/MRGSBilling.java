// Stand-in for MRGS billing: billing services are not rebuilt. Its store's catalogue is the JSON
// file named by the system property "mrgs.products" (none: an empty store), e.g.
// {"gems_100": {"price": "$1.99", "price_amount_micros": 1990000, "price_currency_code": "USD"}}.
// Purchases are answered unpaid; only a test's own call to setPaidForTest makes them paid.
package ru.mail.mrgservice;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class MRGSBilling {
    public static final String PRODUCTS_PROPERTY = "mrgs.products";
    private static final String TAG = "MRGSBilling";
    private static final MRGSBilling instance = new MRGSBilling();
    private MRGSBillingDelegate delegate;
    private boolean paid;

    public static MRGSBilling instance() {
        return instance;
    }

    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPaidForTest(boolean paid) {
        this.paid = paid;
    }

    public void getProductsInfo(ArrayList<String> skus) {
        JSONObject catalogue = catalogue();
        ArrayList<MRGSPurchaseItem> items = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.has(sku)) {
                items.add(item(sku, catalogue.optJSONObject(sku)));
            }
        }
        delegate.loadProductsDidFinished(this, items);
    }

    public void buyItem(String sku) {
        MRGSPurchaseItem item = item(sku, catalogue().optJSONObject(sku));
        if (paid) {
            delegate.purchaseComplete(this, item, null);
        } else {
            delegate.purchaseFail(this, item, "[Billing] the store answered unpaid");
        }
    }

    private static MRGSPurchaseItem item(String sku, JSONObject entry) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        if (entry != null) {
            item.price = entry.optString("price", null);
            item.dictionary = MRGSJson.mapWithString(entry.toString());
        }
        return item;
    }

    private static JSONObject catalogue() {
        String path = System.getProperty(PRODUCTS_PROPERTY);
        try {
            return path == null ? new JSONObject()
                    : new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "no catalogue in " + path + ": " + e);
            return new JSONObject();
        }
    }
}
