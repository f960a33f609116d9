/*
 * Abstract class with no members, so it holds no state and no behavior.
 */
package com.telbelio.vpn;

public abstract class AbstractHelper {
}
