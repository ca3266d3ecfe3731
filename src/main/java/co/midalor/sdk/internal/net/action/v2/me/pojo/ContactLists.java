/*
 * Holds two contact lists, popular and recent, and treats two instances as equal when both lists
 * are equal or both are null.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.util.List;

public class ContactLists {
	private List<Contact> popular;
	private List<Contact> recent;

	public List<Contact> getPopular() {
		return popular;
	}

	public void setPopular(List<Contact> popular) {
		this.popular = popular;
	}

	public List<Contact> getRecent() {
		return recent;
	}

	public void setRecent(List<Contact> recent) {
		this.recent = recent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ContactLists lists = (ContactLists) o;

		// A null field matches only a null field. Otherwise List.equals compares the lists element
		// by element, in order.
		if (popular != null ? !popular.equals(lists.popular)
				: lists.popular != null)
			return false;
		if (recent != null ? !recent.equals(lists.recent)
				: lists.recent != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash is 31 * hash(popular) + hash(recent), and a null list counts as 0, so it stays
		// consistent with equals.
		int result = popular != null ? popular.hashCode() : 0;
		result = 31 * result + (recent != null ? recent.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Lists{" + "popular=" + popular + ", recent=" + recent + '}';
	}
}
