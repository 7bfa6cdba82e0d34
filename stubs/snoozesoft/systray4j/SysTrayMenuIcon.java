// Stand-in for snoozesoft systray4j (served by no registry): the tray icon, on java.awt.TrayIcon.
package snoozesoft.systray4j;

import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

public class SysTrayMenuIcon {

	TrayIcon trayIcon;
	Vector listeners = new Vector();

	public SysTrayMenuIcon(String iconFile) {
		Image image = null;
		try {
			image = ImageIO.read(new File(iconFile + ".ico"));
		} catch (Exception e) {
		}
		if (image == null)
			image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		trayIcon = new TrayIcon(image);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1)
					return;
				SysTrayMenuEvent event = new SysTrayMenuEvent(SysTrayMenuIcon.this, "");
				for (int x = 0; x < listeners.size(); x++) {
					if (e.getClickCount() >= 2)
						((SysTrayMenuListener) listeners.elementAt(x)).iconLeftDoubleClicked(event);
					else
						((SysTrayMenuListener) listeners.elementAt(x)).iconLeftClicked(event);
				}
			}
		});
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.addElement(listener);
	}
}
