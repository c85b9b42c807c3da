/*
 * Stand-in for the analytics service's event sent when the rate dialog shows.
 */
package com.a.a.a;

public class r {
}
