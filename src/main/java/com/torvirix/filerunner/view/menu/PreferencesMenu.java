/*
 * Provides the Preferences menu with three entries, built through MenuItemBuilder. The first is a
 * checkbox bound to a config key. The second is a checkbox that runs re-encryption and then shows
 * the config's encrypted flag. The third is a plain item that opens the key-bindings dialog.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.editors.BindingController;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

@Singleton
public class PreferencesMenu implements Provider<IMenu> {

	private final RunnerPresenter runnerPresenter;
	private final BindingController bindingController;

	@Inject
	PreferencesMenu(RunnerPresenter runnerPresenter, BindingController bindingController) {
		this.runnerPresenter = runnerPresenter;
		this.bindingController = bindingController;
	}

	/**
	 * Builds new Swing items on every call, even though the provider itself is a singleton.
	 */
	@Override
	public IMenu get() {

		// No listener is set, so toggling this checkbox writes the key directly and saves the
		// config.
		JMenuItem gridItem = new MenuItemBuilder<>(JCheckBoxMenuItem::new).caption("Use whole line on copy/paste if empty")
				.configSetting("editing.copy_paste_work_on_whole_line_if_empty", false, false).build();

		// After reCrypt runs, the selection is re-read from config, so the tick shows the actual
		// encryption state rather than the raw click.
		JMenuItem encryptMenuItem = new MenuItemBuilder<>(JCheckBoxMenuItem::new).caption("Encrypt sensitive config data...")
				.icon(IconUtils.getSmallIcon("lock.png")).action(l -> this.runnerPresenter.reCrypt())
				.defaultValue(ConfigHandler.getConfig().isEncryptedData(), () -> ConfigHandler.getConfig().isEncryptedData()).build();

		JMenuItem bindingItem = new MenuItemBuilder<>(JMenuItem::new).caption("Keyboard bindings...")
				.icon(IconUtils.getSmallIcon("keyboard_key.png")).action(l -> bindingController.present()).build();

		IMenu m = new Menu(MenuType.PREFERENCES);
		// Items are placed at indexes 0 to 2 in display order.
		m.addItem(new MenuItem(gridItem), 0);
		m.addItem(new MenuItem(encryptMenuItem), 1);
		m.addItem(new MenuItem(bindingItem), 2);
		return m;
	}

}
