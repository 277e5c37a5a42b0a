/** Stand-in for Facebook's GraphResponse: the reply of a Graph request, whose JSON the callback gets on its own. */
package com.facebook;

public class GraphResponse {
}
