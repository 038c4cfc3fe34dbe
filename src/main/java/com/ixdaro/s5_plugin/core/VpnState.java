/*
 * startProxy outcomes, returned to Dart as the constant's name.
 */
package com.ixdaro.s5_plugin.core;

public enum VpnState {
    OK, UNAUTHORIZED
}
