// Stand-in for the outside library com.siggemannen.binding: two-way bindings between Swing components and
// properties, and presenters over a single value for binding without a hand-written model.
package com.siggemannen.binding;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXList;

/**
 * A component holds at most one binding: binding it again replaces the earlier binding, also one
 * made by another presenter.
 */
public class Binder {

	private static final String BINDING_KEY = Binder.class.getName() + ".binding";

	private Binder() {
	}

	/**
	 * Fills the combo with items (read live from the list) and starts with the first item
	 * selected.
	 */
	public static <E> Presenter<E> bindToCombo(JComboBox<E> combo, List<E> items) {
		return bindToCombo(combo, items, false);
	}

	public static <E> Presenter<E> bindToCombo(JComboBox<E> combo, List<E> items, boolean rebind) {
		Presenter<E> presenter = new Presenter<>(combo, p -> p.bind(combo).to(items, p.value, rebind));
		presenter.setObject(new ValueHolder<>(items.isEmpty() ? null : items.get(0)));
		return presenter;
	}

	/**
	 * Button i stands for values.get(i). The value starts as the one of the selected button, or
	 * null when none is selected.
	 */
	public static <E> Presenter<E> bindToRadioButtons(List<JRadioButton> buttons, List<E> values) {
		E initial = null;
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).isSelected()) {
				initial = values.get(i);
			}
		}
		Presenter<E> presenter = new Presenter<>(null,
				p -> new RadioBinding(buttons.toArray(new AbstractButton[0]), p.value, values).install());
		presenter.setObject(new ValueHolder<>(initial));
		return presenter;
	}

	/**
	 * Box i stands for values.get(i); the value is the list of checked values, changed in place.
	 * It starts as a copy of initiallyChecked.
	 */
	public static <E> Presenter<List<E>> bindToCheckboxes(List<JCheckBox> boxes, List<E> values, List<E> initiallyChecked) {
		Presenter<List<E>> presenter = new Presenter<>(null, p -> new CheckBoxesBinding<>(boxes, p.value, values).install());
		presenter.setObject(new ValueHolder<>(new ArrayList<>(initiallyChecked)));
		return presenter;
	}

	/**
	 * The binder is called once with the presenter and its value property, to bind the component
	 * with one of the presenter's bind methods.
	 */
	public static <T> Presenter<T> genericBind(JComponent component, BiConsumer<Presenter<T>, IProperty<T>> binder, T initialValue) {
		Presenter<T> presenter = new Presenter<>(component, p -> binder.accept(p, p.value));
		presenter.setObject(new ValueHolder<>(initialValue));
		return presenter;
	}

	/**
	 * A presenter bound to no component, holding a fixed value.
	 */
	public static <T> Presenter<T> defaultValue(T value) {
		Presenter<T> presenter = new Presenter<>(null, null);
		presenter.setObject(new ValueHolder<>(value));
		return presenter;
	}

	/**
	 * A presenter over a ValueHolder, whose value property is "value".
	 */
	public static class Presenter<T> extends APresenter<ValueHolder<T>, AModel<ValueHolder<T>>, JComponent> {

		private final IProperty<T> value;
		private final Consumer<Presenter<T>> initializer;

		Presenter(JComponent bound, Consumer<Presenter<T>> initializer) {
			this(new ValueModel<>(), bound, initializer);
		}

		private Presenter(ValueModel<T> model, JComponent bound, Consumer<Presenter<T>> initializer) {
			super(model, bound);
			this.value = model.value;
			this.initializer = initializer;
		}

		@Override
		protected void initBindings() {
			if (initializer != null) {
				initializer.accept(this);
			}
		}

		public T getValue() {
			return value.getValue();
		}

		public JComponent getBound() {
			return view;
		}

		/**
		 * The listener gets the new value on every change and every setObject; with fireNow it is
		 * also called at once with the current value.
		 */
		public Presenter<T> addValueChangedListener(Consumer<T> listener, boolean fireNow) {
			value.addListener(() -> listener.accept(value.getValue()));
			if (fireNow) {
				listener.accept(value.getValue());
			}
			return this;
		}
	}

	static class ValueModel<T> extends AModel<ValueHolder<T>> {
		final IProperty<T> value = getProperty("value");

		@Override
		protected void copyObject(ValueHolder<T> object) {
			copy = object;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Binders returned by APresenter.bind(..)

	public static class TextBinder {
		private final JTextComponent component;

		TextBinder(JTextComponent component) {
			this.component = component;
		}

		/**
		 * Two-way for a plain property. Computed and list properties are only shown (a list as its
		 * elements joined by ", ").
		 */
		public <X> void to(IProperty<X> property) {
			new TextBinding(component, property, false).install();
		}

		/**
		 * The text is parsed as a whole number; text that is not one leaves the property as it is,
		 * empty text sets null.
		 */
		public void toNumber(IProperty<Integer> property) {
			new TextBinding(component, property, true).install();
		}
	}

	public static class ToggleBinder {
		private final AbstractButton button;

		ToggleBinder(AbstractButton button) {
			this.button = button;
		}

		public void to(IProperty<Boolean> property) {
			new ToggleBinding(button, property).install();
		}
	}

	public static class ComboBinder {
		private final JComboBox<?> combo;
		private boolean editable;

		ComboBinder(JComboBox<?> combo) {
			this.combo = combo;
		}

		/**
		 * Makes the combo editable; typed text is written to the property.
		 */
		public ComboBinder asEditable() {
			editable = true;
			combo.setEditable(true);
			return this;
		}

		/**
		 * The combo shows the items, read live from the list, and its selection is the property's
		 * value. The property is not changed by binding.
		 */
		public <E> void to(List<? extends E> items, IProperty<E> selected) {
			to(items, selected, false);
		}

		/**
		 * Binding a combo again with a new item list; like every new binding of a component, it
		 * replaces the earlier binding and keeps the property's value.
		 */
		public <E> void to(List<? extends E> items, IProperty<E> selected, boolean rebind) {
			new ComboBinding(combo, items, selected, editable).install();
		}
	}

	public static class SpinnerBinder {
		private final JSpinner spinner;

		SpinnerBinder(JSpinner spinner) {
			this.spinner = spinner;
		}

		/**
		 * A number spinner; a null maximum or minimum means no bound.
		 */
		public void to(IProperty<Integer> property, Integer maximum, Integer minimum, Integer stepSize) {
			new NumberSpinnerBinding(spinner, property, maximum, minimum, stepSize).install();
		}

		/**
		 * A time spinner (hours, minutes, seconds).
		 */
		public void to(IProperty<LocalTime> property) {
			new TimeSpinnerBinding(spinner, property).install();
		}
	}

	public static class DateBinder {
		private final JXDatePicker picker;

		DateBinder(JXDatePicker picker) {
			this.picker = picker;
		}

		public void to(IProperty<LocalDate> property) {
			new DateBinding(picker, property).install();
		}
	}

	public static class ListBinder {
		private final JList<?> list;

		ListBinder(JList<?> list) {
			this.list = list;
		}

		/**
		 * The list shows the model, and its selection is the model's current element.
		 */
		public <E> void to(APropertyListModel<E> listModel) {
			new ListModelBinding(list, listModel).install();
		}

		/**
		 * The list shows allItems; the selected ones are the property's list.
		 */
		public <E> void toSelection(IListProperty<E> selected, List<E> allItems) {
			new ListSelectionBinding(list, selected, allItems).install();
		}
	}

	public static class RadioBinder {
		private final AbstractButton[] buttons;

		RadioBinder(AbstractButton[] buttons) {
			this.buttons = buttons;
		}

		/**
		 * Button i stands for values[i].
		 */
		@SafeVarargs
		public final <X> void to(IProperty<X> property, X... values) {
			new RadioBinding(buttons, property, Arrays.asList((Object[]) values)).install();
		}
	}

	public static class OtherRadioBinder {
		private final JRadioButton other;
		private final JTextField otherText;
		private final JRadioButton[] fixed;

		OtherRadioBinder(JRadioButton other, JTextField otherText, JRadioButton[] fixed) {
			this.other = other;
			this.otherText = otherText;
			this.fixed = fixed;
		}

		/**
		 * Fixed radio button i stands for fixedValues[i]; any other value selects the "other"
		 * button and is shown in its text field.
		 */
		public OtherRadioBinder to(IProperty<String> property, String... fixedValues) {
			new OtherRadioBinding(other, otherText, fixed, property, Arrays.asList(fixedValues)).install();
			return this;
		}

		/**
		 * Limits the text of the "other" field to maxLength characters.
		 */
		public OtherRadioBinder withMaxLength(int maxLength) {
			Document d = otherText.getDocument();
			if (d instanceof AbstractDocument) {
				((AbstractDocument) d).setDocumentFilter(new MaxLengthFilter(maxLength));
			}
			return this;
		}
	}

	public static class ColorBinder {
		private final JLabel label;
		private final Component parent;

		ColorBinder(JLabel label, Component parent) {
			this.label = label;
			this.parent = parent;
		}

		public void to(IProperty<Color> property) {
			new ColorBinding(label, parent, property).install();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Bindings

	/**
	 * Connects components to a property. While the components are loaded from the property,
	 * their change events are not written back.
	 */
	abstract static class Binding {
		final AModel.AProperty<Object> property;
		private final JComponent[] components;
		boolean updating;
		private boolean disposed;

		@SuppressWarnings("unchecked")
		Binding(IProperty<?> property, JComponent... components) {
			this.property = (AModel.AProperty<Object>) property;
			this.components = components;
		}

		/**
		 * Replaces earlier bindings of the components, adds the listeners and loads the current
		 * value.
		 */
		final void install() {
			for (JComponent c : components) {
				Object old = c.getClientProperty(BINDING_KEY);
				if (old instanceof Binding && old != this) {
					((Binding) old).dispose();
				}
				c.putClientProperty(BINDING_KEY, this);
			}
			updating = true;
			try {
				attach();
			} finally {
				updating = false;
			}
			property.addBinding(this);
			refresh(property.getValue());
		}

		final void refresh(Object value) {
			boolean was = updating;
			updating = true;
			try {
				load(value);
			} finally {
				updating = was;
			}
		}

		void write(Object value) {
			if (!updating) {
				property.set(value, this);
			}
		}

		final void dispose() {
			if (disposed) {
				return;
			}
			disposed = true;
			property.removeBinding(this);
			detach();
			for (JComponent c : components) {
				if (c.getClientProperty(BINDING_KEY) == this) {
					c.putClientProperty(BINDING_KEY, null);
				}
			}
		}

		abstract void attach();

		abstract void detach();

		/**
		 * Shows the value in the components.
		 */
		abstract void load(Object value);
	}

	static class TextBinding extends Binding {
		private final JTextComponent text;
		private final boolean number;
		private final DocumentListener documentListener = new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				edited();
			}
		};
		private final PropertyChangeListener documentSwap = e -> {
			if (e.getOldValue() instanceof Document) {
				((Document) e.getOldValue()).removeDocumentListener(documentListener);
			}
			if (e.getNewValue() instanceof Document) {
				((Document) e.getNewValue()).addDocumentListener(documentListener);
			}
		};

		TextBinding(JTextComponent text, IProperty<?> property, boolean number) {
			super(property, text);
			this.text = text;
			this.number = number;
		}

		@Override
		void attach() {
			text.getDocument().addDocumentListener(documentListener);
			text.addPropertyChangeListener("document", documentSwap);
		}

		@Override
		void detach() {
			text.getDocument().removeDocumentListener(documentListener);
			text.removePropertyChangeListener("document", documentSwap);
		}

		private void edited() {
			if (updating || property.isReadOnly() || property instanceof IListProperty) {
				return;
			}
			String s = text.getText();
			if (!number) {
				write(s);
			} else if (s.trim().isEmpty()) {
				write(null);
			} else {
				try {
					write(Integer.valueOf(s.trim()));
				} catch (NumberFormatException e) {
					// not a number (yet): the property keeps its value
				}
			}
		}

		@Override
		void load(Object value) {
			String s;
			if (value == null) {
				s = "";
			} else if (value instanceof Collection) {
				s = ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
			} else {
				s = value.toString();
			}
			if (!s.equals(text.getText())) {
				text.setText(s);
			}
		}
	}

	static class ToggleBinding extends Binding {
		private final AbstractButton button;
		private final ItemListener listener = e -> write(((AbstractButton) e.getSource()).isSelected());

		ToggleBinding(AbstractButton button, IProperty<?> property) {
			super(property, button);
			this.button = button;
		}

		@Override
		void attach() {
			button.addItemListener(listener);
		}

		@Override
		void detach() {
			button.removeItemListener(listener);
		}

		@Override
		void load(Object value) {
			boolean selected = Boolean.TRUE.equals(value);
			if (button.isSelected() != selected) {
				button.setSelected(selected);
			}
		}
	}

	static class ComboBinding extends Binding {
		private final JComboBox<?> combo;
		private final ItemsModel itemsModel;
		private final boolean editable;
		private JTextComponent editor;
		private final DocumentListener editorListener = new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				write(editor.getText());
			}
		};

		ComboBinding(JComboBox<?> combo, List<?> items, IProperty<?> property, boolean editable) {
			super(property, combo);
			this.combo = combo;
			this.editable = editable;
			this.itemsModel = new ItemsModel(items, this::write);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		void attach() {
			// Selected before the combo gets the model, so that binding (again) reports no
			// selection to the combo's listeners.
			itemsModel.selected = property.getValue();
			((JComboBox) combo).setModel(itemsModel);
			if (editable && combo.getEditor().getEditorComponent() instanceof JTextComponent) {
				editor = (JTextComponent) combo.getEditor().getEditorComponent();
				editor.getDocument().addDocumentListener(editorListener);
			}
		}

		@Override
		void detach() {
			itemsModel.onSelect = null;
			if (editor != null) {
				editor.getDocument().removeDocumentListener(editorListener);
			}
		}

		@Override
		void load(Object value) {
			itemsModel.setSelectedItem(value);
		}
	}

	/**
	 * A combo box model over a list that is read live, so items added to the list later show up.
	 * A new selection is passed on before the combo box hears of it.
	 */
	@SuppressWarnings("serial")
	static class ItemsModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
		private final List<?> items;
		private Object selected;
		Consumer<Object> onSelect;

		ItemsModel(List<?> items, Consumer<Object> onSelect) {
			this.items = items;
			this.onSelect = onSelect;
		}

		@Override
		public int getSize() {
			return items.size();
		}

		@Override
		public Object getElementAt(int index) {
			return items.get(index);
		}

		@Override
		public void setSelectedItem(Object item) {
			if (Objects.equals(selected, item)) {
				return;
			}
			selected = item;
			if (onSelect != null) {
				onSelect.accept(item);
			}
			fireContentsChanged(this, -1, -1);
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}
	}

	static class NumberSpinnerBinding extends Binding {
		private final JSpinner spinner;
		private final Integer maximum;
		private final Integer minimum;
		private final Integer stepSize;
		private final javax.swing.event.ChangeListener listener = e -> write(((JSpinner) e.getSource()).getValue());

		NumberSpinnerBinding(JSpinner spinner, IProperty<?> property, Integer maximum, Integer minimum, Integer stepSize) {
			super(property, spinner);
			this.spinner = spinner;
			this.maximum = maximum;
			this.minimum = minimum;
			this.stepSize = stepSize;
		}

		@Override
		void attach() {
			Integer step = stepSize != null ? stepSize : Integer.valueOf(1);
			spinner.setModel(new SpinnerNumberModel(shown(property.getValue()), minimum, maximum, step));
			spinner.addChangeListener(listener);
		}

		@Override
		void detach() {
			spinner.removeChangeListener(listener);
		}

		/**
		 * Null is shown as the minimum (or 0); values outside the bounds are moved inside.
		 */
		private Integer shown(Object value) {
			int v = value instanceof Number ? ((Number) value).intValue() : minimum != null ? minimum : 0;
			if (minimum != null && v < minimum) {
				v = minimum;
			}
			if (maximum != null && v > maximum) {
				v = maximum;
			}
			return v;
		}

		@Override
		void load(Object value) {
			Integer v = shown(value);
			if (!v.equals(spinner.getValue())) {
				spinner.setValue(v);
			}
		}
	}

	static class TimeSpinnerBinding extends Binding {
		private final JSpinner spinner;
		private final javax.swing.event.ChangeListener listener = e -> write(toLocalTime((Date) ((JSpinner) e.getSource()).getValue()));

		TimeSpinnerBinding(JSpinner spinner, IProperty<?> property) {
			super(property, spinner);
			this.spinner = spinner;
		}

		@Override
		void attach() {
			spinner.setModel(new SpinnerDateModel(toDate(property.getValue()), null, null, Calendar.MINUTE));
			spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm:ss"));
			spinner.addChangeListener(listener);
		}

		@Override
		void detach() {
			spinner.removeChangeListener(listener);
		}

		private static Date toDate(Object value) {
			LocalTime time = value instanceof LocalTime ? (LocalTime) value : LocalTime.now();
			return Date.from(time.atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant());
		}

		private static LocalTime toLocalTime(Date date) {
			return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
		}

		@Override
		void load(Object value) {
			Date current = (Date) spinner.getValue();
			if (current == null || !toLocalTime(current).equals(value)) {
				spinner.setValue(toDate(value));
			}
		}
	}

	static class DateBinding extends Binding {
		private final JXDatePicker picker;
		private final PropertyChangeListener listener = e -> write(toLocalDate(((JXDatePicker) e.getSource()).getDate()));

		DateBinding(JXDatePicker picker, IProperty<?> property) {
			super(property, picker);
			this.picker = picker;
		}

		@Override
		void attach() {
			picker.addPropertyChangeListener("date", listener);
		}

		@Override
		void detach() {
			picker.removePropertyChangeListener("date", listener);
		}

		private static LocalDate toLocalDate(Date date) {
			return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		}

		@Override
		void load(Object value) {
			Date date = value instanceof LocalDate ? Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
			if (!Objects.equals(toLocalDate(picker.getDate()), value)) {
				picker.setDate(date);
			}
		}
	}

	/**
	 * Binds a list to an APropertyListModel; registered on the bounded list property, so it
	 * follows the current element.
	 */
	static class ListModelBinding extends Binding {
		private final JList<?> list;
		private final APropertyListModel<?> listModel;
		private final ListSelectionListener listener;

		ListModelBinding(JList<?> list, APropertyListModel<?> listModel) {
			super(listModel.property(), list);
			this.list = list;
			this.listModel = listModel;
			this.listener = e -> {
				if (!updating) {
					listModel.property().setCurrent(list.getSelectedValue(), this);
				}
			};
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		void attach() {
			((JList) list).setModel(listModel);
			list.addListSelectionListener(listener);
		}

		@Override
		void detach() {
			list.removeListSelectionListener(listener);
		}

		@Override
		void load(Object value) {
			Object current = listModel.getSelectedItem();
			if (current == null) {
				if (!list.isSelectionEmpty()) {
					list.clearSelection();
				}
			} else if (list.getSelectedValue() != current) {
				// By position: setSelectedValue would select the first equal element. A JXList
				// selects by view index (-1 while the row is filtered out).
				int index = listModel.property().currentIndex();
				if (index >= 0 && list instanceof JXList) {
					index = ((JXList) list).convertIndexToView(index);
				}
				if (index >= 0) {
					list.setSelectedIndex(index);
					list.ensureIndexIsVisible(index);
				}
			}
		}
	}

	static class ListSelectionBinding extends Binding {
		private final JList<?> list;
		private final List<?> allItems;
		private final ListSelectionListener listener;

		ListSelectionBinding(JList<?> list, IProperty<?> property, List<?> allItems) {
			super(property, list);
			this.list = list;
			this.allItems = allItems;
			this.listener = e -> {
				if (!e.getValueIsAdjusting()) {
					write(selectedItems());
				}
			};
		}

		@SuppressWarnings({ "unchecked", "rawtypes", "serial" })
		@Override
		void attach() {
			((JList) list).setModel(new AbstractListModel<Object>() {
				@Override
				public int getSize() {
					return allItems.size();
				}

				@Override
				public Object getElementAt(int index) {
					return allItems.get(index);
				}
			});
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			list.addListSelectionListener(listener);
		}

		@Override
		void detach() {
			list.removeListSelectionListener(listener);
		}

		private List<Object> selectedItems() {
			List<Object> result = new ArrayList<>();
			for (int i = 0; i < allItems.size(); i++) {
				if (list.isSelectedIndex(toView(i))) {
					result.add(allItems.get(i));
				}
			}
			return result;
		}

		private int toView(int modelIndex) {
			return list instanceof JXList ? ((JXList) list).convertIndexToView(modelIndex) : modelIndex;
		}

		@Override
		void load(Object value) {
			Collection<?> selected = value instanceof Collection ? (Collection<?>) value : List.of();
			List<Integer> indices = new ArrayList<>();
			for (int i = 0; i < allItems.size(); i++) {
				if (selected.contains(allItems.get(i)) && toView(i) >= 0) {
					indices.add(toView(i));
				}
			}
			list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
		}
	}

	static class RadioBinding extends Binding {
		private final AbstractButton[] buttons;
		private final List<?> values;
		private final ItemListener listener;

		RadioBinding(AbstractButton[] buttons, IProperty<?> property, List<?> values) {
			super(property, buttons);
			this.buttons = buttons;
			this.values = new ArrayList<>(values);
			this.listener = e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					int i = Arrays.asList(buttons).indexOf(e.getSource());
					if (i >= 0 && i < this.values.size()) {
						write(this.values.get(i));
					}
				}
			};
		}

		@Override
		void attach() {
			for (AbstractButton b : buttons) {
				b.addItemListener(listener);
			}
		}

		@Override
		void detach() {
			for (AbstractButton b : buttons) {
				b.removeItemListener(listener);
			}
		}

		@Override
		void load(Object value) {
			select(buttons, values.indexOf(value));
		}
	}

	/**
	 * Selects button index and deselects the others; -1 deselects all.
	 */
	static void select(AbstractButton[] buttons, int index) {
		if (index >= 0 && index < buttons.length) {
			if (!buttons[index].isSelected()) {
				buttons[index].setSelected(true);
			}
		} else {
			for (AbstractButton b : buttons) {
				ButtonModel m = b.getModel();
				ButtonGroup group = m instanceof DefaultButtonModel ? ((DefaultButtonModel) m).getGroup() : null;
				if (group != null) {
					group.clearSelection();
				}
			}
		}
		for (int i = 0; i < buttons.length; i++) {
			if (i != index && buttons[i].isSelected()) {
				buttons[i].setSelected(false);
			}
		}
	}

	static class OtherRadioBinding extends Binding {
		private final JRadioButton other;
		private final JTextField otherText;
		private final AbstractButton[] all;
		private final List<String> fixedValues;
		private final ItemListener listener;
		private final DocumentListener textListener = new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				if (other.isSelected()) {
					write(otherText.getText());
				}
			}
		};

		OtherRadioBinding(JRadioButton other, JTextField otherText, JRadioButton[] fixed, IProperty<?> property, List<String> fixedValues) {
			super(property, components(other, otherText, fixed));
			this.other = other;
			this.otherText = otherText;
			this.fixedValues = fixedValues;
			this.all = new AbstractButton[fixed.length + 1];
			System.arraycopy(fixed, 0, all, 0, fixed.length);
			all[fixed.length] = other;
			this.listener = e -> {
				if (e.getStateChange() != ItemEvent.SELECTED || updating) {
					return;
				}
				if (e.getSource() == other) {
					otherText.setEnabled(true);
					write(otherText.getText());
				} else {
					int i = Arrays.asList(fixed).indexOf(e.getSource());
					otherText.setEnabled(false);
					otherText.setText("");
					if (i >= 0 && i < fixedValues.size()) {
						write(fixedValues.get(i));
					}
				}
			};
		}

		private static JComponent[] components(JRadioButton other, JTextField otherText, JRadioButton[] fixed) {
			JComponent[] result = new JComponent[fixed.length + 2];
			result[0] = other;
			result[1] = otherText;
			System.arraycopy(fixed, 0, result, 2, fixed.length);
			return result;
		}

		@Override
		void attach() {
			for (AbstractButton b : all) {
				b.addItemListener(listener);
			}
			otherText.getDocument().addDocumentListener(textListener);
		}

		@Override
		void detach() {
			for (AbstractButton b : all) {
				b.removeItemListener(listener);
			}
			otherText.getDocument().removeDocumentListener(textListener);
		}

		@Override
		void load(Object value) {
			int index = fixedValues.indexOf(value);
			if (index >= 0 && index < all.length - 1) {
				select(all, index);
				otherText.setEnabled(false);
				if (!otherText.getText().isEmpty()) {
					otherText.setText("");
				}
			} else if (value != null) {
				select(all, all.length - 1);
				otherText.setEnabled(true);
				if (!value.equals(otherText.getText())) {
					otherText.setText(value.toString());
				}
			} else {
				select(all, -1);
			}
		}
	}

	/**
	 * Refuses insertions that would make the text longer than the maximum.
	 */
	static class MaxLengthFilter extends DocumentFilter {
		private final int maxLength;

		MaxLengthFilter(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			int newLength = fb.getDocument().getLength() - length + (text == null ? 0 : text.length());
			if (newLength <= maxLength) {
				fb.replace(offset, length, text, attrs);
			}
		}
	}

	static class ColorBinding extends Binding {
		private final JLabel label;
		private final MouseListener listener;

		ColorBinding(JLabel label, Component parent, IProperty<?> property) {
			super(property, label);
			this.label = label;
			this.listener = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					Object current = property.getValue();
					Color chosen = JColorChooser.showDialog(parent, "Choose color", current instanceof Color ? (Color) current : label.getBackground());
					if (chosen != null) {
						write(chosen);
					}
				}
			};
		}

		@Override
		void attach() {
			label.setOpaque(true);
			label.addMouseListener(listener);
		}

		@Override
		void detach() {
			label.removeMouseListener(listener);
		}

		@Override
		void load(Object value) {
			label.setBackground(value instanceof Color ? (Color) value : null);
			label.repaint();
		}
	}

	static class CheckBoxesBinding<E> extends Binding {
		private final List<JCheckBox> boxes;
		private final List<E> values;
		private final ItemListener listener = e -> changed();

		CheckBoxesBinding(List<JCheckBox> boxes, IProperty<List<E>> property, List<E> values) {
			super(property, boxes.toArray(new JComponent[0]));
			this.boxes = boxes;
			this.values = values;
		}

		@Override
		void attach() {
			for (JCheckBox b : boxes) {
				b.addItemListener(listener);
			}
		}

		@Override
		void detach() {
			for (JCheckBox b : boxes) {
				b.removeItemListener(listener);
			}
		}

		/**
		 * The checked values, in the order of values, replace the contents of the value list.
		 */
		@SuppressWarnings("unchecked")
		private void changed() {
			if (updating) {
				return;
			}
			List<E> checked = new ArrayList<>();
			for (int i = 0; i < boxes.size() && i < values.size(); i++) {
				if (boxes.get(i).isSelected()) {
					checked.add(values.get(i));
				}
			}
			List<E> live = (List<E>) property.getValue();
			if (live == null) {
				write(checked);
			} else {
				live.clear();
				live.addAll(checked);
				write(live);
			}
		}

		@Override
		void load(Object value) {
			Collection<?> checked = value instanceof Collection ? (Collection<?>) value : List.of();
			for (int i = 0; i < boxes.size() && i < values.size(); i++) {
				boolean selected = checked.contains(values.get(i));
				if (boxes.get(i).isSelected() != selected) {
					boxes.get(i).setSelected(selected);
				}
			}
		}
	}
}
