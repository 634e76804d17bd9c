/*
 * Holds product listings and owned purchases, each keyed by sku in insertion order. Adding under
 * an existing sku replaces the old entry.
 */
package com.privera.android.horque.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Product listings and owned purchases, each by sku.
 */
public class Inventory {
    public final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * Returns a copy, so callers can change the list without touching the inventory.
     */
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(purchaseMap.keySet()); }
    public boolean hasPurchase(String sku) { return purchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }
    public void addPurchase(Purchase p) { purchaseMap.put(p.getSku(), p); }
    public void erasePurchase(String sku) { purchaseMap.remove(sku); }
    void addSkuDetails(SkuDetails d) { skuMap.put(d.getSku(), d); }
}
