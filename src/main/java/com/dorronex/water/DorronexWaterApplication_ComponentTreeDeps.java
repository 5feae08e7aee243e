/*
 * Empty marker class that holds no members and defines no behaviour.
 */
package com.dorronex.water;

public final class DorronexWaterApplication_ComponentTreeDeps {
}
