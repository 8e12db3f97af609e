// Stand-in for the outside library com.siggemannen.binding: a bean holding a list under the property "list".
package com.siggemannen.binding;

import java.util.List;

public class APresenterListHolder<E> {

	private List<E> list;

	public APresenterListHolder(List<E> list) {
		this.list = list;
	}

	public List<E> getList() {
		return list;
	}

	public void setList(List<E> list) {
		this.list = list;
	}
}
