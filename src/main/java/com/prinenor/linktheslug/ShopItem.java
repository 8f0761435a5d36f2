/*
 * Mutable record of one shop entry: SKU id, a consumable flag, and a purchase count where 0 means
 * not owned, 1 means owned, and consumables gain one per consume.
 */
package com.prinenor.linktheslug;

public class ShopItem {
	private boolean consumable;
	private String id;
	private int purchased;

	ShopItem() {
		this.setId("");
		this.setConsumable(false);
		this.setPurchased(0);
	}

	public boolean isConsumable() {
		return consumable;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPurchased() {
		return purchased;
	}

	public void setPurchased(int purchased) {
		this.purchased = purchased;
	}
}
