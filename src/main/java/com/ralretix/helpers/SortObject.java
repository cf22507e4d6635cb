package com.ralretix.helpers;

/**
 * Pairs data with the value it is sorted by. invert reverses the natural order of sortValue.
 */
public class SortObject<S, V> implements Comparable<SortObject<S,V>> {
	
	public enum Order{
		ALPHABETICAL("Alphabetical (A-Z)", "Alphabetical (Z-A)", "Abc"), //alphabetical 
		LAST("Last used (least recent)", "Last used (most recent)", "Last"), // last used
		MOST("Least used", "Most used", "Most"), // most used
		SIZE("Smallest size", "Biggest size", "Size") // size
		;
		Order(String str, String invertedStr, String shortStr){
			this.str = str;
			this.invertedStr = invertedStr;
			this.shortStr = shortStr;
		}
		
		public String str, invertedStr, shortStr;
	}
	
	public static final Order[] orders = new Order[]{Order.ALPHABETICAL, Order.LAST, Order.MOST, Order.SIZE};
	/**
	 * Each order fills two slots, normal then inverted, in the same sequence as orders.
	 * getOrderIndex depends on this layout.
	 */
	public static final String[] humanReadableOrders = new String[]{Order.ALPHABETICAL.str, Order.ALPHABETICAL.invertedStr, Order.LAST.str, Order.LAST.invertedStr, Order.MOST.str, Order.MOST.invertedStr, Order.SIZE.str, Order.SIZE.invertedStr};
	
	/**
	 * Returns the index of the order. The index can be used as an index 
	 * for {@link SortObject#humanReadableOrders}.
	 * 
	 * @param order
	 * @param inverted
	 * @return the index, or -1 if the order is unknown
	 */
	public static int getOrderIndex(Order order, boolean inverted){
		for(int i = 0 ; i < orders.length ; i++){
			if(order == orders[i]){
				if(inverted){
					// Example: LAST sits at i = 1, so it maps to 2, or to 3 when inverted.
					return 2 * i + 1;
				}else{
					return 2 * i;
				}
			}
		}
		return -1;
	}
	
	@SuppressWarnings("rawtypes")
	public Comparable sortValue;
	public V data;
	public boolean invert;
	
	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(SortObject<S, V> sortObject) {
		// Only this object's invert flag is used, so all objects in one sort should share the same
		// flag.
		if(this.invert){
			return -this.sortValue.compareTo(sortObject.sortValue);
		}else{
			return this.sortValue.compareTo(sortObject.sortValue);
		}
	}
	
	public SortObject(Comparable<S> sortValue, V data, boolean invert){
		this.sortValue = sortValue;
		this.data = data;
		this.invert = invert;
	}
}
