/*
 * Stand-in for a crash-report kit of the analytics service: started, it does nothing.
 */
package com.a.a;

public class a_2 {
}
