/* Stand-in for ARCore (a device service, not served by any registry here): only what the app calls. */
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
