/*
 * Serves a list whose rows come in several kinds, each kind built by its own view builder.
 * Builders are registered as view types keyed by view name plus the value of their first id
 * attribute; a repeated key is skipped, so the order of first registration fixes each type's
 * index. An items info provider supplies the row count, each row's type index, ids and enabled
 * state, and getItem maps a row to the builder registered at that index. Without a provider the
 * list is empty.
 */
package co.midalor.xmlscene.ui.list.adapter;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PListViewDynamicAdapter extends PBaseListAdapter {

	private IListItemsInfoProvider itemsInfoProvider;

	private HashMap<ViewType, XMLSceneViewBuilder> viewTypesMap = new HashMap<PListViewDynamicAdapter.ViewType, XMLSceneViewBuilder>();
	private ArrayList<ViewType> viewTypes = new ArrayList<PListViewDynamicAdapter.ViewType>();

	@Override
	public int getCount() {
		if (itemsInfoProvider != null) {
			return itemsInfoProvider.getItemsCount();
		}
		return 0;
	}

	/**
	 * Returns the index of the first type whose id value equals the given name; for types [(A, no
	 * id), (B, "row")], "row" gives 1, while an unknown name falls back to 0, the first type.
	 */
	public int getItemViewType(String viewName) {
		int count = 0;
		for (ViewType viewType : viewTypes) {
			// A type added without an id attribute has a null concreteType and never matches.
			if (viewType.concreteType != null && viewType.concreteType.equals(viewName)) {
				return count;
			}
			count++;
		}
		return 0;
	}

	@Override
	public XMLSceneViewBuilder getItem(int position) {
		// The provider's type index for the row picks the builder, so it has to be below the
		// number of registered types.
		ViewType viewType = viewTypes.get(getItemViewType(position));
		return viewTypesMap.get(viewType);
	}

	@Override
	public long getItemId(int position) {
		if (itemsInfoProvider != null) {
			return itemsInfoProvider.getItemId(position);
		}
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (itemsInfoProvider != null) {
			return itemsInfoProvider.getItemViewType(position);
		}
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// Counts only distinct types, but never less than one; the list expects every
		// getItemViewType result to be below this.
		return Math.max(1, viewTypes.size());
	}

	@Override
	public boolean isEnabled(int position) {
		if (itemsInfoProvider != null) {
			return itemsInfoProvider.isEnabled(position);
		}
		return super.isEnabled(position);
	}

	@Override
	public boolean hasStableIds() {
		if (itemsInfoProvider != null) {
			return itemsInfoProvider.hasStableIds();
		}
		return super.hasStableIds();
	}

	@Override
	public void setChildViewBuilders(Collection<XMLSceneViewBuilder> childViewBuilders) {
		if (childViewBuilders != null) {
			for (XMLSceneViewBuilder childViewBuilder : childViewBuilders) {
				addViewType(childViewBuilder);
			}

			notifyDataSetChanged();
		}
	}

	protected void addViewType(XMLSceneViewBuilder childViewBuilder) {
		PIdAttribute typeAttribute = getTypeAttribute(childViewBuilder);
		ViewType viewType;
		// A builder with no id attribute is keyed by view name alone, so two such builders with
		// the same view name collapse into one type.
		if (typeAttribute == null) {
			viewType = new ViewType(childViewBuilder.getViewName());
		} else {
			viewType = new ViewType(childViewBuilder.getViewName(), typeAttribute.getValue());
		}
		if (!this.viewTypesMap.containsKey( viewType)) {
			this.viewTypesMap.put(viewType, childViewBuilder);
			viewTypes.add(viewType);
		}
	}

	public void setItemsInfoProvider(IListItemsInfoProvider itemsInfoProvider) {
		this.itemsInfoProvider = itemsInfoProvider;
	}
	
	private static PIdAttribute getTypeAttribute(XMLSceneViewBuilder viewBuilder) {
		// Only the first id attribute found is used; any later ones are ignored.
		for (IXMLSceneAttribute attribute : viewBuilder.getAttributes()) {
			if (attribute instanceof PIdAttribute) {
				return (PIdAttribute) attribute;
			}
		}
		return null;
	}

	public static final class  ViewType {
		public final String viewName;
		public final String concreteType;
		
		public ViewType(String viewName) {
			this(viewName, null);
		}

		public ViewType(String viewName, String concreteType) {
			this.viewName = viewName;
			this.concreteType = concreteType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ViewType)) return false;

			ViewType viewType = (ViewType) o;

			// Two types match only when both view name and id value match, with two nulls counting
			// as equal, which keeps the HashMap lookups consistent with hashCode below.
			if (concreteType != null ? !concreteType.equals(viewType.concreteType) : viewType.concreteType != null)
				return false;
			if (viewName != null ? !viewName.equals(viewType.viewName) : viewType.viewName != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = viewName != null ? viewName.hashCode() : 0;
			result = 31 * result + (concreteType != null ? concreteType.hashCode() : 0);
			return result;
		}
	}

	public interface IListItemsInfoProvider {
		int getItemsCount();

		int getItemViewType(int position);

		long getItemId(int position);

		boolean isEnabled(int position);

		boolean hasStableIds();
	}
}
