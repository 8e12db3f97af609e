/*
 * Pairs a value with an optional display label for list-style components. getLabel prefers the
 * explicit label, then the value's own ILabel label, then its toString. Equality and hashing use
 * both the value and the stored label, so the same value with two different labels gives two
 * distinct items.
 */
package com.torvirix.filerunner.view.core;

import com.siggemannen.core.Tuple;

public class TextListItem<E> implements ILabel
{

	E el;
	String label;

	public TextListItem(E el, String label)
	{
		this.el = el;
		this.label = label;
	}

	public TextListItem(E el)
	{
		this.el = el;
	}

	public TextListItem(Tuple<E, String> el)
	{
		// A null tuple leaves both fields null: getLabel returns null and toString gives
		// "null,null".
		if (el == null)
			return;
		this.el = el.first();
		this.label = el.second();
	}

	public E getValue()
	{
		return el;
	}

	@Override
	public String getLabel()
	{
		if (label != null)
			return label;
		if (el instanceof ILabel)
			return ((ILabel)el).getLabel();
		return el != null ? el.toString() : null;
	}

	@Override
	public String toString()
	{
		// Example: value 5 with label "five" gives "5,five".
		return el + "," + getLabel();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the label field, not getLabel, matching equals.
		result = prime * result + ((el == null) ? 0 : el.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof check ignores the type parameter, so items of any element type are
		// compared by value and label.
		if (!(obj instanceof TextListItem))
			return false;
		TextListItem other = (TextListItem)obj;
		if (el == null)
		{
			if (other.el != null)
				return false;
		}
		else if (!el.equals(other.el))
			return false;
		if (label == null)
		{
			if (other.label != null)
				return false;
		}
		else if (!label.equals(other.label))
			return false;
		return true;
	}

}
