/*
 * Turns list positions into views by asking a subclass for the view builder at each position and
 * building that builder's view on demand. getView builds a fresh view only when the list offers no
 * recycled one, then hands every view, new or recycled, to the optional item listener for binding.
 * Built views get their layout params copied into list params, and a blank View stands in when
 * there is no builder or the build yields no view.
 */
package co.midalor.xmlscene.ui.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.AViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewBuilder;

import java.util.ArrayList;
import java.util.Collection;

public abstract class PBaseListAdapter extends BaseAdapter {

	ArrayList<XMLSceneViewBuilder> childViewBuilders = new ArrayList<XMLSceneViewBuilder>();

	private PTableViewBuilder listViewBuilder;
	private AViewBuilder viewParentBuilder;

	private IViewItemListener itemViewListener;

	/**
	 * Replaces the held builders and refreshes the list; a null collection changes nothing and
	 * sends no notification.
	 */
	public void setChildViewBuilders(Collection<XMLSceneViewBuilder> childViewBuilders) {
		if (childViewBuilders != null) {
			this.childViewBuilders.clear();
			this.childViewBuilders.addAll(childViewBuilders);

			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public abstract XMLSceneViewBuilder getItem(int position);

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = newView(position, getItem(position), parent);
		} else {
			view = convertView;
		}
		if (itemViewListener != null) {
			itemViewListener.onBindView(position, view, parent, getItem(position));
		}
		return view;
	}

	public View newView(int position, XMLSceneViewBuilder item, ViewGroup parent) {
		View view;
		Context context = parent.getContext();
		if (item == null) {
			view = new View(context);
		} else {
			// The build is made against the table builder given to setListViewBuilder, which is
			// null until that setter is called.
			BuildingResult buildingResult = item.build(context, listViewBuilder, parent);
			if (buildingResult != null && buildingResult.view != null) {
				view = buildingResult.view;
				final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				if (view != null && layoutParams != null) {
					// AbsListView expects its children to carry its own LayoutParams type, so the
					// built params are copied into one, keeping their width and height.
					view.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
				}
				if (itemViewListener != null) {
					itemViewListener.onNewViewCreated(position, view, item, parent);
				}

			} else {
				view = new View(parent.getContext());
			}
		}
		return view;
	}

	public void setItemViewListener(IViewItemListener itemViewListener) {
		this.itemViewListener = itemViewListener;
	}

	public void setListViewBuilder(PTableViewBuilder listViewBuilder) {
		this.listViewBuilder = listViewBuilder;
	}

	public interface IViewItemListener {
		void onNewViewCreated(int position, View view, XMLSceneViewBuilder item, ViewGroup parent);

		void onBindView(int position, View view, ViewGroup parent, XMLSceneViewBuilder item);
	}
}
