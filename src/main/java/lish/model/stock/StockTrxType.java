package lish.model.stock;

/**
 * Kind of a stock movement. The type decides which sides (from, to) a StockTrx has.
 */
public enum StockTrxType {
	inventory, intake, purchase, production, delivery, consumation, sale, relocation, picking;

	public boolean hasFrom() {
		return this != intake && this != purchase && this != production;
	}

	public boolean hasTo() {
		return this == inventory || this == intake || this == purchase || this == production || this == relocation || this == picking;
	}

	/**
	 * An inventory sets the counted quantity, so its from side never counts.
	 */
	public boolean isFromStockRelevant() {
		return hasFrom() && this != inventory;
	}

	public boolean sameArticle() {
		return this == inventory || this == relocation || this == picking;
	}

	public boolean sameQty() {
		return this == relocation || this == picking;
	}
}
