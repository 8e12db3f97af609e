// Stand-in for the outside library com.siggemannen.binding: a presenter owning a model and a view, binding the
// view's components to the model's properties.
package com.siggemannen.binding;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;

public abstract class APresenter<T, M extends AModel<T>, V> {

	protected M model;
	protected V view;
	private boolean bindingsDone;

	public APresenter(M model, V view) {
		this.model = model;
		this.view = view;
	}

	/**
	 * Runs once, at the first setObject, so subclasses may use fields assigned after the
	 * constructor.
	 */
	protected abstract void initBindings();

	/**
	 * Runs after every setObject, once the properties and bound components are refreshed.
	 */
	protected void afterObjectSet() {
	}

	public void setObject(T object) {
		model.assign(object);
		if (!bindingsDone) {
			bindingsDone = true;
			initBindings();
		}
		model.refreshAll();
		afterObjectSet();
	}

	public M getModel() {
		return model;
	}

	public V getView() {
		return view;
	}

	public Binder.TextBinder bind(JTextComponent component) {
		return new Binder.TextBinder(component);
	}

	public Binder.ToggleBinder bind(AbstractButton button) {
		return new Binder.ToggleBinder(button);
	}

	public Binder.ComboBinder bind(JComboBox<?> combo) {
		return new Binder.ComboBinder(combo);
	}

	public Binder.SpinnerBinder bind(JSpinner spinner) {
		return new Binder.SpinnerBinder(spinner);
	}

	public Binder.DateBinder bind(JXDatePicker picker) {
		return new Binder.DateBinder(picker);
	}

	public Binder.ListBinder bind(JList<?> list) {
		return new Binder.ListBinder(list);
	}

	/**
	 * A group of radio buttons, each standing for one value.
	 */
	public Binder.RadioBinder bind(AbstractButton... buttons) {
		return new Binder.RadioBinder(buttons);
	}

	/**
	 * Radio buttons with fixed values plus an "other" radio button whose value is typed in
	 * otherText.
	 */
	public Binder.OtherRadioBinder bind(JRadioButton other, JTextField otherText, JRadioButton... fixed) {
		return new Binder.OtherRadioBinder(other, otherText, fixed);
	}

	/**
	 * A label showing a colour; clicking it opens a colour chooser over parent.
	 */
	public Binder.ColorBinder bind(JLabel label, Component parent) {
		return new Binder.ColorBinder(label, parent);
	}

	/**
	 * The listener runs whenever any of the properties changes.
	 */
	protected void addListenersToProperties(ChangeListener listener, IProperty<?>... properties) {
		for (IProperty<?> p : properties) {
			p.addListener(listener);
		}
	}
}
