// Stand-in for the native tray icon library com.eii.tooltray; it hands on to java.awt.SystemTray.
package com.eii.tooltray;

/** Told when the user clicks the tray icon. */
public interface DesktopIndicatorListener {
    void onDesktopIndicatorClicked(DesktopIndicator indicator);
}
