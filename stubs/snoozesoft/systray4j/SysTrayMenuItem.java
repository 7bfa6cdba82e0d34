// Stand-in for snoozesoft systray4j (served by no registry): a popup item of the tray icon, on java.awt.MenuItem.
package snoozesoft.systray4j;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class SysTrayMenuItem {

	MenuItem item;
	Vector listeners = new Vector();

	public SysTrayMenuItem(String label, final String actionCommand) {
		item = new MenuItem(label);
		item.setActionCommand(actionCommand);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int x = 0; x < listeners.size(); x++)
					((SysTrayMenuListener) listeners.elementAt(x)).menuItemSelected(new SysTrayMenuEvent(SysTrayMenuItem.this, actionCommand));
			}
		});
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.addElement(listener);
	}
}
