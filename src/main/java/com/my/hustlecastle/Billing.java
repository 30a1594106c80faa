/*
 * Bridges Unity and the MRGS billing service: Unity calls the static buy and getProductsInfo
 * methods, which forward to MRGSBilling. MRGS reports back through the delegate callbacks on the
 * shared instance, which push results to the Unity object MainObject via UnitySendMessage. Product
 * details go as JSON with a products array, and purchase outcomes as the bare SKU.
 */
package com.my.hustlecastle;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSBillingDelegate;
import ru.mail.mrgservice.MRGSPurchaseItem;

public class Billing implements MRGSBillingDelegate {
    /**
     * Single delegate object; it has no instance fields, so one shared instance serves every
     * callback.
     */
    public static final Billing instance = new Billing();
    private static String TAG = Billing.class.getName();
    private static String BILLING_ERROR_MRGS_PREFIX = "[MRGS]";
    private static String BILLING_ERROR_GOOGLE_PREFIX = "[Billing]";

    public static void buy(String sku) {
        Log.d(TAG, "buy: " + sku);
        MRGSBilling.instance().buyItem(sku);
    }

    public static String getLocalizedPrice(long priceMicros, String currency){
        // Up to four fraction digits, no trailing zeros, and a space between each group of three
        // integer digits; the decimal separator comes from the default locale's symbols.
        DecimalFormat formatter = new DecimalFormat("#.####");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        formatter.setGroupingSize(3);
        formatter.setGroupingUsed(true);
        formatter.setDecimalFormatSymbols(decimalFormatSymbols);
        // Micros are millionths of the currency unit: 1234567890 becomes 1234.56789, formatted as
        // "1 234.5679 USD" under a locale using a dot.
        double price = (double)priceMicros / 1000000;
        return formatter.format(price)+" "+currency;
    }

    public static void getProductsInfo(String skusDelim) {
        Log.d(TAG, "getProductsInfo: " + skusDelim);
        // Unity passes the SKUs joined by semicolons, so "a;b" becomes [a, b].
        ArrayList<String> skus = new ArrayList<String>(Arrays.asList(skusDelim.split(";")));
        MRGSBilling.instance().getProductsInfo(skus);
    }

    @Override
    public void loadProductsDidFinished(MRGSBilling mrgsBilling, ArrayList<MRGSPurchaseItem> skuDetailsList) {
        Log.d(TAG, "loadProductsDidFinished");
        // With no details nothing is sent to Unity at all.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        JSONObject jsonProducts = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        try {
            for (MRGSPurchaseItem skuDetails : skuDetailsList) {
                JSONObject product =  new JSONObject();
                product.put("sku", skuDetails.sku);
                // A product without a dictionary ends up with only its sku field.
                if (skuDetails.dictionary != null) {
                    long price_amount_micros = 0;
                    String price_currency_code = "";
                    if (skuDetails.dictionary.containsKey("price_amount_micros")) {
                        Object amount = skuDetails.dictionary.valueForKey("price_amount_micros");
                        // The micros value is used directly when boxed as Long; otherwise it is
                        // cast as Integer and widened.
                        if (amount instanceof Long) {
                            price_amount_micros = (long)amount;
                        }
                        else {
                            price_amount_micros = ((Integer)amount).longValue();
                        }
                        product.put("amount", price_amount_micros);
                    }
                    if (skuDetails.dictionary.containsKey("price_currency_code")) {
                        price_currency_code = (String) skuDetails.dictionary.valueForKey("price_currency_code");
                        product.put("currency", price_currency_code);
                    }
                    // Format locally only when both a positive amount and a currency code were
                    // found; otherwise fall back to the item's own price string.
                    if (price_amount_micros > 0 && !price_currency_code.isEmpty()){
                        product.put("price", getLocalizedPrice(price_amount_micros,price_currency_code));
                    } else {
                        product.put("price", skuDetails.price);
                    }
                }
                jsonArray.put(i++, product);
            }
            jsonProducts.put("products", jsonArray);
        } catch (JSONException e) {
            Log.d(TAG, "loadProductsDidFinished exception:" + e.toString());
        }

        Log.d(TAG, "loadProductsDidFinished " + jsonProducts.toString());
        UnityPlayer.UnitySendMessage("MainObject", "LoadProductsDidFinished", jsonProducts.toString());
    }

    @Override
    public void purchaseComplete(MRGSBilling mrgsBilling, MRGSPurchaseItem purchase, String error) {
        Log.d(TAG, "purchaseComplete");
        // A null error or the literal "OK" both mean success; any other error text sends nothing
        // to Unity.
        if (error == null || error.equals("OK")) {
            UnityPlayer.UnitySendMessage(
                    "MainObject",
                    "PurchaseComplete",
                    (purchase.sku == null) ? "" : purchase.sku);
        }
    }

    @Override
    public void purchaseFail(MRGSBilling mrgsBilling, MRGSPurchaseItem purchase, String error) {

        Log.d(TAG, "purchaseFail");
        if (error.startsWith(BILLING_ERROR_MRGS_PREFIX)) {
        }
        else if (error.startsWith(BILLING_ERROR_GOOGLE_PREFIX)) {
        }
        // Unity always receives a failure notice, with an empty string when the purchase or its
        // SKU is missing.
        UnityPlayer.UnitySendMessage("MainObject", "PurchaseFail",  (purchase == null || purchase.sku == null)? "" : purchase.sku);
    }
}
