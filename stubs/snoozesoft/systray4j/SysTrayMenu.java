// Stand-in for snoozesoft systray4j (served by no registry): puts the icon with its tooltip and popup into java.awt.SystemTray.
package snoozesoft.systray4j;

import java.awt.PopupMenu;
import java.awt.SystemTray;

public class SysTrayMenu {

	SysTrayMenuIcon icon;
	PopupMenu popup = new PopupMenu();

	public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
		this.icon = icon;
		icon.trayIcon.setToolTip(toolTip);
		icon.trayIcon.setPopupMenu(popup);
		try {
			if (SystemTray.isSupported())
				SystemTray.getSystemTray().add(icon.trayIcon);
		} catch (Exception e) {
		}
	}

	public void addItem(SysTrayMenuItem item) {
		popup.add(item.item);
	}
}
