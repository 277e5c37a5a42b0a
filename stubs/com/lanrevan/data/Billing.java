/** Stand-in for the LanreVan payment SDK's Billing: the product being paid; desc carries a failure's message. */
package com.lanrevan.data;

public class Billing {

	public String desc;
}
