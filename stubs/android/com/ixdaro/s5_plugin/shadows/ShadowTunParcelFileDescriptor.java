// Stand-in for ParcelFileDescriptor.detachFd, which can't run under Robolectric: it hands over the
// descriptor's number, which the ParcelFileDescriptor then no longer owns.
package com.ixdaro.s5_plugin.shadows;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject
  private ParcelFileDescriptor descriptor;

  @Implementation
  protected int detachFd() {
    ReflectionHelpers.<CloseGuard>getField(descriptor, "mGuard").close();
    return getFd();
  }
}
