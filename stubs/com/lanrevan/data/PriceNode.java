/** Stand-in for the LanreVan payment SDK's PriceNode: an entry of a price list; the callers give empty lists. */
package com.lanrevan.data;

public class PriceNode {
}
