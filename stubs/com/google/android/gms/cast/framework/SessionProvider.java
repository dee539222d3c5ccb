/* Stand-in for the Cast framework's SessionProvider: no provider beyond Cast's own exists here. */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
