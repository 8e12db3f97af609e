// Stand-in for the outside library com.siggemannen.binding: a bean holding a list ("objects") and its current
// element ("current").
package com.siggemannen.binding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListModelClass<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<E> objects = new ArrayList<>();
	private E current;

	public List<E> getObjects() {
		return objects;
	}

	public void setObjects(List<E> objects) {
		this.objects = objects;
	}

	public E getCurrent() {
		return current;
	}

	public void setCurrent(E current) {
		this.current = current;
	}
}
