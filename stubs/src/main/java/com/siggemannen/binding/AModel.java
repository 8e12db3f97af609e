// Stand-in for the outside library com.siggemannen.binding: the model over one bean, with bean properties by name
// (dotted paths such as "current.title"), computed properties, list properties and bounded lists.
package com.siggemannen.binding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Properties always read and write the live object given to setObject. The snapshot taken by
 * copyObject is only used by isDirty, revert and apply.
 */
public abstract class AModel<T> {

	protected T copy;

	private T object;
	/**
	 * Serialized form of the object at the last snapshot; null when copyObject is overridden or
	 * the object could not be serialized.
	 */
	private byte[] snapshot;
	private final List<AProperty<?>> properties = new CopyOnWriteArrayList<>();
	private final List<ChangeListener> modelListeners = new CopyOnWriteArrayList<>();

	public AModel() {
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		assign(object);
		refreshAll();
	}

	/**
	 * Takes a deep copy through serialization as the snapshot. @SoftCopy beans, beans that are not
	 * Serializable and beans whose copy fails keep copy = object.
	 */
	@SuppressWarnings("unchecked")
	protected void copyObject(T object) {
		copy = object;
		if (object == null || !(object instanceof Serializable) || isSoftCopy(object)) {
			return;
		}
		try {
			byte[] bytes = serializeWithoutCurrents(object);
			copy = (T) deserialize(bytes);
			snapshot = bytes;
		} catch (Exception e) {
			copy = object;
		}
	}

	public boolean isDirty() {
		if (object == null) {
			return false;
		}
		if (snapshot != null) {
			try {
				return !Arrays.equals(snapshot, serializeWithoutCurrents(object));
			} catch (Exception e) {
				return true;
			}
		}
		return copy != null && copy != object && !Objects.equals(copy, object);
	}

	/**
	 * Makes the current state of the object the new snapshot.
	 */
	public void apply() {
		snapshot = null;
		copyObject(object);
	}

	/**
	 * Restores the object's properties from the snapshot and refreshes every property.
	 */
	public void revert() {
		if (restore()) {
			refreshAll();
		}
	}

	public void revertWithoutNotify() {
		restore();
	}

	public void addModelChangeListener(ChangeListener listener) {
		modelListeners.add(listener);
	}

	protected <X> IProperty<X> getProperty(String propertyPath) {
		return register(new BeanProperty<X>(this, propertyPath));
	}

	/**
	 * A read-only property computed from the object, evaluated again on every model change.
	 */
	protected <X> IProperty<X> getProperty(Function<T, X> computed) {
		return register(new ComputedProperty<T, X>(this, computed));
	}

	public <E> IListProperty<E> getListProperty(String propertyPath) {
		return register(new ListProperty<E>(this, propertyPath));
	}

	/**
	 * Ties the list property to the property holding its current element. A change of the current
	 * element refreshes the dependents.
	 */
	protected <E> BoundedListProperty<E> getBoundListProperty(String listProperty, String currentProperty, IProperty<?>... dependents) {
		return register(new BoundedListProperty<E>(this, listProperty, currentProperty, dependents));
	}

	private <P extends AProperty<?>> P register(P property) {
		properties.add(property);
		return property;
	}

	void assign(T object) {
		this.object = object;
		this.snapshot = null;
		copyObject(object);
	}

	/**
	 * Notifies every property, bound component and listener, changed or not.
	 */
	void refreshAll() {
		for (AProperty<?> p : properties) {
			p.fire(null);
		}
		fireModelListeners();
	}

	/**
	 * Called after the properties in done have fired: the others fire if their value changed, then
	 * the model listeners run.
	 */
	void propagate(Set<AProperty<?>> done) {
		for (AProperty<?> p : properties) {
			if (!done.contains(p)) {
				p.fireIfChanged();
			}
		}
		fireModelListeners();
	}

	private void fireModelListeners() {
		for (ChangeListener l : modelListeners) {
			l.changed();
		}
	}

	private boolean restore() {
		if (object == null) {
			return false;
		}
		Object source;
		try {
			source = snapshot != null ? deserialize(snapshot) : copy;
		} catch (Exception e) {
			return false;
		}
		if (source == null || source == object) {
			return false;
		}
		// The selection is kept by position, on the restored element.
		Map<BoundedListProperty<?>, Integer> positions = new IdentityHashMap<>();
		for (BoundedListProperty<?> b : boundedLists()) {
			positions.put(b, b.currentIndex());
		}
		copyBeanProperties(source, object);
		positions.forEach((b, index) -> b.selectIndex(index));
		apply();
		return true;
	}

	private List<BoundedListProperty<?>> boundedLists() {
		List<BoundedListProperty<?>> result = new ArrayList<>();
		for (AProperty<?> p : properties) {
			if (p instanceof BoundedListProperty) {
				result.add((BoundedListProperty<?>) p);
			}
		}
		return result;
	}

	/**
	 * The current elements of the bounded lists are a selection, not an edit: they are left out
	 * (set to null while serializing).
	 */
	private byte[] serializeWithoutCurrents(Object o) throws IOException {
		Map<BoundedListProperty<?>, Object> currents = new IdentityHashMap<>();
		for (BoundedListProperty<?> b : boundedLists()) {
			Object current = b.getCurrent();
			if (current != null && b.writeCurrent(null)) {
				currents.put(b, current);
			}
		}
		try {
			return serialize(o);
		} finally {
			currents.forEach((b, current) -> b.writeCurrent(current));
		}
	}

	private boolean isSoftCopy(Object o) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(SoftCopy.class)) {
				return true;
			}
		}
		return getClass().isAnnotationPresent(SoftCopy.class);
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(o);
		}
		return bos.toByteArray();
	}

	private static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}

	static Set<AProperty<?>> doneSet(AProperty<?> first) {
		Set<AProperty<?>> done = Collections.newSetFromMap(new IdentityHashMap<>());
		done.add(first);
		return done;
	}

	// ---------------------------------------------------------------------------------------------
	// Bean access by reflection

	private static final Map<Class<?>, Map<String, Method[]>> GETTERS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Map<String, Method[]>> SETTERS = new ConcurrentHashMap<>();

	static Object readPath(Object root, String[] path, int length) {
		Object o = root;
		for (int i = 0; i < length && o != null; i++) {
			o = readProperty(o, path[i]);
		}
		return o;
	}

	/**
	 * Reads the bean property through its get/is getter; null when the bean has no such getter.
	 */
	static Object readProperty(Object bean, String name) {
		Method getter = getter(bean.getClass(), name);
		if (getter == null) {
			return null;
		}
		return invoke(getter, bean);
	}

	/**
	 * Writes through the setter; false when there is no setter that takes the value (null for a
	 * primitive setter included).
	 */
	static boolean writeProperty(Object bean, String name, Object value) {
		for (Method setter : setters(bean.getClass(), name)) {
			Class<?> type = wrap(setter.getParameterTypes()[0]);
			if (value == null ? !setter.getParameterTypes()[0].isPrimitive() : type.isInstance(value)) {
				invoke(setter, bean, value);
				return true;
			}
		}
		return false;
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Property access failed: " + m, cause);
		}
	}

	private static Method getter(Class<?> type, String name) {
		Method[] found = GETTERS.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).computeIfAbsent(name, n -> {
			String cap = Character.toUpperCase(n.charAt(0)) + n.substring(1);
			for (Method m : methods(type)) {
				if (m.getParameterCount() == 0 && m.getReturnType() != void.class
						&& (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))) {
					return new Method[] { m };
				}
			}
			return new Method[0];
		});
		return found.length == 0 ? null : found[0];
	}

	private static Method[] setters(Class<?> type, String name) {
		return SETTERS.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).computeIfAbsent(name, n -> {
			String setName = "set" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
			List<Method> result = new ArrayList<>();
			for (Method m : methods(type)) {
				if (m.getParameterCount() == 1 && m.getName().equals(setName)) {
					result.add(m);
				}
			}
			return result.toArray(new Method[0]);
		});
	}

	/**
	 * Public methods first, then the non-public ones up the class hierarchy; bridge methods are
	 * skipped. Each is made accessible, as beans are often nested or anonymous classes.
	 */
	private static List<Method> methods(Class<?> type) {
		List<Method> result = new ArrayList<>();
		for (Method m : type.getMethods()) {
			if (!m.isBridge() && !Modifier.isStatic(m.getModifiers())) {
				result.add(m);
			}
		}
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.isBridge() && !Modifier.isStatic(m.getModifiers()) && !Modifier.isPublic(m.getModifiers())) {
					result.add(m);
				}
			}
		}
		for (Method m : result) {
			try {
				m.setAccessible(true);
			} catch (RuntimeException e) {
				// left as it is; public methods of public classes work without it
			}
		}
		return result;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}

	/**
	 * Copies every property with a getter from source to target: through the setter, or for a
	 * collection without setter by replacing the contents of the target's collection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void copyBeanProperties(Object source, Object target) {
		for (Method m : methods(target.getClass())) {
			String n = m.getName();
			if (m.getParameterCount() != 0 || m.getReturnType() == void.class || n.equals("getClass")) {
				continue;
			}
			String name = n.startsWith("get") && n.length() > 3 ? n.substring(3) : n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
			if (name == null || !m.getDeclaringClass().isInstance(source)) {
				continue;
			}
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
			Object value = invoke(m, source);
			if (!writeProperty(target, name, value)) {
				Object live = invoke(m, target);
				if (live instanceof Collection && value instanceof Collection && live != value) {
					((Collection) live).clear();
					((Collection) live).addAll((Collection) value);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Properties

	abstract static class AProperty<X> implements IProperty<X> {
		final AModel<?> model;
		private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
		private final List<Binder.Binding> bindings = new CopyOnWriteArrayList<>();
		Object last;
		boolean fired;

		AProperty(AModel<?> model) {
			this.model = model;
		}

		abstract X read();

		/**
		 * Returns false when nothing was written.
		 */
		abstract boolean write(X value);

		boolean isReadOnly() {
			return false;
		}

		@Override
		public X getValue() {
			return read();
		}

		@Override
		public void setValue(X value) {
			set(value, null);
		}

		@Override
		public void addListener(ChangeListener listener) {
			listeners.add(listener);
		}

		/**
		 * The binding that made the change, if any, is not refreshed again.
		 */
		void set(X value, Binder.Binding source) {
			if (isReadOnly()) {
				return;
			}
			X old = read();
			if (!write(value)) {
				return;
			}
			// A collection may have changed in place, so setting one always notifies.
			if (!(value instanceof Collection) && Objects.equals(old, value)) {
				return;
			}
			fire(source);
			model.propagate(doneSet(this));
		}

		final void fire(Binder.Binding source) {
			fire(read(), source);
		}

		void fire(Object value, Binder.Binding source) {
			last = value;
			fired = true;
			for (Binder.Binding b : bindings) {
				if (b != source) {
					b.refresh(value);
				}
			}
			for (ChangeListener l : listeners) {
				l.changed();
			}
		}

		void fireIfChanged() {
			X value = read();
			if (!fired || changed(last, value)) {
				fire(value, null);
			}
		}

		/**
		 * Collections are compared by identity, as they are usually changed in place.
		 */
		static boolean changed(Object a, Object b) {
			if (a instanceof Collection || b instanceof Collection) {
				return a != b;
			}
			return !Objects.equals(a, b);
		}

		void addBinding(Binder.Binding binding) {
			bindings.add(binding);
		}

		void removeBinding(Binder.Binding binding) {
			bindings.remove(binding);
		}
	}

	static class BeanProperty<X> extends AProperty<X> {
		final String[] path;

		BeanProperty(AModel<?> model, String propertyPath) {
			super(model);
			this.path = propertyPath.split("\\.");
		}

		Object parent() {
			return readPath(model.getObject(), path, path.length - 1);
		}

		@SuppressWarnings("unchecked")
		@Override
		X read() {
			return (X) readPath(model.getObject(), path, path.length);
		}

		@Override
		boolean write(X value) {
			Object parent = parent();
			return parent != null && writeProperty(parent, path[path.length - 1], value);
		}
	}

	static class ComputedProperty<T, X> extends AProperty<X> {
		private final AModel<T> typedModel;
		private final Function<T, X> function;

		ComputedProperty(AModel<T> model, Function<T, X> function) {
			super(model);
			this.typedModel = model;
			this.function = function;
		}

		@Override
		X read() {
			T o = typedModel.getObject();
			return o == null ? null : function.apply(o);
		}

		@Override
		boolean write(X value) {
			return false;
		}

		@Override
		boolean isReadOnly() {
			return true;
		}
	}

	static class ListProperty<E> extends BeanProperty<List<E>> implements IListProperty<E> {

		ListProperty(AModel<?> model, String propertyPath) {
			super(model, propertyPath);
		}

		/**
		 * A list without setter is changed in place.
		 */
		@Override
		boolean write(List<E> value) {
			Object parent = parent();
			if (parent == null) {
				return false;
			}
			if (writeProperty(parent, path[path.length - 1], value)) {
				return true;
			}
			List<E> live = read();
			if (live == null) {
				return false;
			}
			if (live != value) {
				List<E> values = value == null ? Collections.emptyList() : new ArrayList<>(value);
				live.clear();
				live.addAll(values);
			}
			return true;
		}

		@Override
		public void clearAndSetNew(List<E> values) {
			List<E> live = read();
			if (live == null) {
				setValue(new ArrayList<>(values));
				return;
			}
			List<E> copy = new ArrayList<>(values);
			live.clear();
			live.addAll(copy);
			changedAll(null);
		}

		void changedAll(Binder.Binding source) {
			fire(source);
			model.propagate(doneSet(this));
		}
	}

	/**
	 * Receives the changes of a bounded list, as list data events need them.
	 */
	interface ListObserver {
		void structureChanged();

		void selectionChanged();

		void intervalAdded(int index0, int index1);

		void intervalRemoved(int index0, int index1);

		void contentsChanged(int index0, int index1);
	}

	/**
	 * A list property together with the property holding its current element. Listeners run when
	 * the list or the current element changes.
	 */
	public static class BoundedListProperty<E> extends ListProperty<E> {
		private final String[] currentPath;
		private final List<AProperty<?>> dependents = new ArrayList<>();
		private final List<ListObserver> observers = new CopyOnWriteArrayList<>();
		private Object lastCurrent;

		BoundedListProperty(AModel<?> model, String listProperty, String currentProperty, IProperty<?>... dependents) {
			super(model, listProperty);
			this.currentPath = currentProperty.split("\\.");
			for (IProperty<?> d : dependents) {
				this.dependents.add((AProperty<?>) d);
			}
		}

		@Override
		public List<E> getValue() {
			return read();
		}

		public int size() {
			List<E> list = read();
			return list == null ? 0 : list.size();
		}

		public E getRowAt(int index) {
			return read().get(index);
		}

		public void insertRowAt(E element, int index) {
			List<E> list = read();
			if (list == null) {
				return;
			}
			list.add(index, element);
			for (ListObserver o : observers) {
				o.intervalAdded(index, index);
			}
			contentChanged();
		}

		@Override
		public void clearAndSetNew(List<E> values) {
			List<E> live = read();
			if (live == null) {
				setValue(new ArrayList<>(values));
				return;
			}
			List<E> copy = new ArrayList<>(values);
			live.clear();
			live.addAll(copy);
			dropMissingCurrent();
			changedAll(null);
		}

		@Override
		void set(List<E> value, Binder.Binding source) {
			if (!write(value)) {
				return;
			}
			dropMissingCurrent();
			changedAll(source);
		}

		@Override
		void changedAll(Binder.Binding source) {
			fire(source);
			Set<AProperty<?>> done = doneSet(this);
			for (AProperty<?> d : dependents) {
				d.fire(null);
				done.add(d);
			}
			model.propagate(done);
		}

		@SuppressWarnings("unchecked")
		E getCurrent() {
			return (E) readPath(model.getObject(), currentPath, currentPath.length);
		}

		/**
		 * Sets the current element; the dependents refresh and their listeners run.
		 */
		void setCurrent(Object element, Binder.Binding source) {
			if (getCurrent() == element || !writeCurrent(element)) {
				return;
			}
			lastCurrent = element;
			for (ListObserver o : observers) {
				o.selectionChanged();
			}
			super.fire(read(), source);
			Set<AProperty<?>> done = doneSet(this);
			for (AProperty<?> d : dependents) {
				d.fire(null);
				done.add(d);
			}
			model.propagate(done);
		}

		void add(E element) {
			List<E> list = read();
			if (list == null) {
				return;
			}
			list.add(element);
			for (ListObserver o : observers) {
				o.intervalAdded(list.size() - 1, list.size() - 1);
			}
			contentChanged();
		}

		/**
		 * Removing the current element makes its neighbour current, the previous one if there is
		 * one.
		 */
		void remove(Object element) {
			List<E> list = read();
			if (list == null) {
				return;
			}
			int index = element == getCurrent() ? currentIndex() : list.indexOf(element);
			if (index < 0) {
				return;
			}
			boolean wasCurrent = list.get(index) == getCurrent();
			list.remove(index);
			for (ListObserver o : observers) {
				o.intervalRemoved(index, index);
			}
			if (wasCurrent) {
				setCurrent(list.isEmpty() ? null : list.get(Math.max(0, index - 1)), null);
			} else {
				contentChanged();
			}
		}

		void moveCurrent(boolean up) {
			List<E> list = read();
			if (list == null) {
				return;
			}
			int index = currentIndex();
			int other = up ? index - 1 : index + 1;
			if (index < 0 || other < 0 || other >= list.size()) {
				return;
			}
			Collections.swap(list, index, other);
			for (ListObserver o : observers) {
				o.contentsChanged(Math.min(index, other), Math.max(index, other));
			}
			contentChanged();
		}

		void currentUpdated() {
			int index = currentIndex();
			if (index >= 0) {
				for (ListObserver o : observers) {
					o.contentsChanged(index, index);
				}
			}
		}

		void addObserver(ListObserver observer) {
			observers.add(observer);
		}

		/**
		 * The list changed in place and the observers have had their exact event.
		 */
		private void contentChanged() {
			lastCurrent = getCurrent();
			super.fire(read(), null);
			model.propagate(doneSet(this));
		}

		int currentIndex() {
			List<E> list = read();
			Object current = getCurrent();
			for (int i = 0; list != null && current != null && i < list.size(); i++) {
				if (list.get(i) == current) {
					return i;
				}
			}
			return -1;
		}

		void selectIndex(int index) {
			List<E> list = read();
			if (list != null && index >= 0 && index < list.size()) {
				writeCurrent(list.get(index));
			}
		}

		boolean writeCurrent(Object element) {
			Object parent = readPath(model.getObject(), currentPath, currentPath.length - 1);
			return parent != null && writeProperty(parent, currentPath[currentPath.length - 1], element);
		}

		private void dropMissingCurrent() {
			E current = getCurrent();
			List<E> list = read();
			if (current != null && (list == null || !list.contains(current))) {
				writeCurrent(null);
			}
		}

		/**
		 * Used when the whole list may have changed: observers reload everything.
		 */
		@Override
		void fire(Object value, Binder.Binding source) {
			lastCurrent = getCurrent();
			for (ListObserver o : observers) {
				o.structureChanged();
			}
			super.fire(value, source);
		}

		@Override
		void fireIfChanged() {
			List<E> list = read();
			if (!fired || list != last) {
				fire(list, null);
				return;
			}
			Object current = getCurrent();
			if (current != lastCurrent) {
				lastCurrent = current;
				for (ListObserver o : observers) {
					o.selectionChanged();
				}
				super.fire(list, null);
			}
		}
	}
}
