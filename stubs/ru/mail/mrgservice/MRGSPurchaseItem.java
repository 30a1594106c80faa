// Stand-in for MRGS's store product: its sku, the store's price string and the store's details.
package ru.mail.mrgservice;

public class MRGSPurchaseItem {
    public String sku;
    public String price;
    public MRGSMap dictionary;
}
