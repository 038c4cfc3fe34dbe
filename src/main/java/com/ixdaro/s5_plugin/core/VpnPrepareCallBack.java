/*
 * Receives the activity result that S5Plugin forwards after the VPN consent prompt.
 */
package com.ixdaro.s5_plugin.core;

import android.content.Intent;

public interface VpnPrepareCallBack {

    void call(int requestCode, int resultCode, Intent data);
}
