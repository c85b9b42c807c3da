/*
 * Stand-in for the analytics service's event sent when the rate entry is chosen.
 */
package com.a.a.a;

public class ac {
}
