/*
 * Builds one Swing menu item whose action either runs a caller's listener or, when no listener is
 * given, writes the item's checked state to a boolean config key and saves it in the background.
 * The setters only record choices. build() checks that there is something to do, then wraps
 * caption, icon and accelerator in an AbstractAction. It sets the initial selection from config,
 * or else from a default, and installs the action on the item. The item is created once, in the
 * constructor, so each builder yields one item.
 */
package com.torvirix.filerunner.view.menu;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MenuItemBuilder<E extends JMenuItem> {
	private final E item;
	private String caption;
	private String configSetting;
	private KeyStroke keyStroke;
	private ActionListener listener;
	/** Used to flip if the checkbox is selected or not when setting in config */
	private boolean reverseMode = false;
	/**
	 * Boxed so that null can mean no initial selection was requested.
	 */
	private Boolean defaultValue;
	private Icon icon;
	/**
	 * Re-read after the listener runs, so the check mark follows real state rather than the click.
	 */
	private Supplier<Boolean> newValue;

	public MenuItemBuilder(Supplier<E> itemSupplier) {
		item = itemSupplier.get();
	}

	/**
	 * The setters return the raw builder type, so a chained build() call yields a plain JMenuItem.
	 */
	public MenuItemBuilder caption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * defaultValue applies only when the config holds no value for the key, and it is used without
	 * applying reverseMode.
	 */
	public MenuItemBuilder configSetting(String configSetting, boolean defaultValue, boolean reverseMode) {
		this.configSetting = configSetting;
		this.defaultValue = defaultValue;
		this.reverseMode = reverseMode;
		return this;
	}

	/**
	 * Sets the accelerator key stroke of the menu action.
	 */
	public MenuItemBuilder key(KeyStroke keyStroke) {
		this.keyStroke = keyStroke;
		return this;
	}

	public MenuItemBuilder action(ActionListener listener) {
		this.listener = listener;
		return this;
	}

	public MenuItemBuilder icon(Icon icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Initial selection, plus a supplier that is evaluated after the action has run to update the
	 * selection of the item.
	 */
	public MenuItemBuilder defaultValue(boolean defaultValue, Supplier<Boolean> newValue) {
		this.defaultValue = defaultValue;
		this.newValue = newValue;
		return this;
	}

	/**
	 * The supplier is called once here for the initial selection and again after each action.
	 */
	public MenuItemBuilder defaultValue(Supplier<Boolean> newValue) {
		this.defaultValue = newValue.get();
		this.newValue = newValue;
		return this;
	}

	/** The cast will be correct, the itemSupplier will create the same */
	public E build() {
		if (configSetting == null && listener == null) {
			throw new IllegalStateException("Config and action listener cannot both be null, nothing to do with the menu");
		}

		final AbstractAction ab = new AbstractAction(caption, icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A listener takes precedence, so the config key is not written even if one was
				// set.
				if (listener != null) {
					listener.actionPerformed(e);
					if (newValue != null) {
						item.setSelected(newValue.get());
					}
				} else {
					// Relies on the event source being the item itself, so its checked state can
					// be read.
					E jm = (E) e.getSource();
					Config c = ConfigHandler.getConfig();
					// In reverse mode, unchecking the item stores true; checking it stores false.
					c.setConfigValue(configSetting, reverseMode ? !jm.isSelected() : jm.isSelected());
					ConfigHandler.saveInBackground();
				}
			}
		};

		if (configSetting != null) {
			Boolean booleanConfigValue = ConfigHandler.getConfig().getBooleanConfigValue(configSetting, null);
			if (booleanConfigValue == null) {
				booleanConfigValue = defaultValue;
			} else {
				// A stored true shows as unchecked in reverse mode, matching the inverted write
				// above.
				booleanConfigValue = reverseMode ? (!booleanConfigValue) : booleanConfigValue;
			}
			item.setSelected(booleanConfigValue);
		} else if (defaultValue != null) {
			item.setSelected(defaultValue);
		}

		if (keyStroke != null) {
			ab.putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		// The action is installed last, so it carries the accelerator added just above.
		item.setAction(ab);
		return item;
	}
}
