// Stand-in for snoozesoft systray4j (served by no registry): the listener SyncsWindow implements.
package snoozesoft.systray4j;

public interface SysTrayMenuListener {

	void iconLeftDoubleClicked(SysTrayMenuEvent e);

	void iconLeftClicked(SysTrayMenuEvent e);

	void menuItemSelected(SysTrayMenuEvent e);
}
