/*
 * Owned purchases keyed by sku in insertion order, so getAllOwnedSkus lists them in the order
 * added. A second purchase with the same sku replaces the first but keeps its position.
 * removePurchase also matches by sku alone.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 所持している(未消費の)購入
 */
public class Inventory {
	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public void removePurchase(Purchase p) {
		mPurchaseMap.remove(p.getSku());
	}
}
