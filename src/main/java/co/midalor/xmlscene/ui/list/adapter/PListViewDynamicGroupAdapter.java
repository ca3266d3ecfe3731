/*
 * Lays a list out as groups, each opened by a header row followed by its items. getCount
 * recomputes a table of position ranges, one per header builder, from the group info provider's
 * item counts, and the other methods map a flat position through that table to a group and an
 * in-group position, where -1 marks the header. Type indexes put the headers first, one per group,
 * then the provider's item types shifted past them. The adapter listens to its own create and bind
 * callbacks and routes each to the provider's header or item hook.
 */
package co.midalor.xmlscene.ui.list.adapter;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;

public class PListViewDynamicGroupAdapter extends PListViewDynamicAdapter implements PBaseListAdapter.IViewItemListener {

	public static final int INVALID_GROUP = -1;
	private IListItemsGroupInfoProvider itemsGroupInfoProvider;

	private ArrayList<XMLSceneViewBuilder> headerViewBuilders;

	private ArrayList<Pair<Integer, Integer>> groupsRanges = new ArrayList<Pair<Integer, Integer>>();

	/**
	 * The overridden setter ignores its argument, so the parent's setter has to be called directly
	 * to install this adapter as its own listener.
	 */
	public PListViewDynamicGroupAdapter() {
		super.setItemViewListener(this);
	}

	/**
	 * Does nothing: the adapter keeps itself as the item view listener.
	 * @param itemViewListener ignored
	 */
	@Override
	public void setItemViewListener(IViewItemListener itemViewListener) {
	}

	/**
	 * Does nothing: item info comes from the group info provider.
	 * @param itemsInfoProvider ignored
	 */
	@Override
	public void setItemsInfoProvider(IListItemsInfoProvider itemsInfoProvider) {
	}

	@Override
	public int getCount() {
		if (headerViewBuilders != null && itemsGroupInfoProvider != null) {
			// The ranges are rebuilt on each count, so the position lookups below rely on getCount
			// having run since the provider's counts last changed. Example: groups of 2 and 3
			// items give ranges [0,3) and [3,7) and a count of 7.
			groupsRanges.clear();
			int totalItems = 0;
			for (int groupIndex = 0; groupIndex < headerViewBuilders.size(); groupIndex++) {
				final int groupItemsCount = totalItems + itemsGroupInfoProvider.getItemsCount(groupIndex) + 1/*+1 for header*/;
				groupsRanges.add(groupIndex, new Pair<Integer, Integer>(totalItems, groupItemsCount));
				totalItems = groupItemsCount;
			}
			return totalItems;
		}
		return super.getCount();
	}

	/**
	 * A header's type index is its group number, so headers need to be set before any item
	 * builders and must each form a distinct type for group g to reach the g-th header builder
	 * through getItem.
	 */
	public void setHeaderViewBuilders(ArrayList<XMLSceneViewBuilder> headerViewBuilders) {
		this.headerViewBuilders = headerViewBuilders;
		if (this.headerViewBuilders != null) {
			for (XMLSceneViewBuilder viewBuilder : this.headerViewBuilders) {
				addViewType(viewBuilder);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		if (itemsGroupInfoProvider != null) {
			PositionInGroup positionInGroup = getPositionInGroup(position);
			if (!positionInGroup.isHeader()) {
				return itemsGroupInfoProvider.getItemId(positionInGroup.group, positionInGroup.position);
			}
		}
		// Headers, and every position when no provider is set, report -1 as their id.
		return -1L;
	}

	@Override public int getItemViewType(int position) {
		PositionInGroup positionInGroup = getPositionInGroup(position);
		if (positionInGroup.isHeader()) {
			return positionInGroup.group;
		}
		if (itemsGroupInfoProvider != null) {
			// Item type indexes are offset by the header count; with two headers, provider type 0
			// becomes type 2.
			return itemsGroupInfoProvider.getItemViewType(positionInGroup.group, positionInGroup.position) + headerViewBuilders.size();
		}
		return super.getItemViewType(position);
	}

	@Override public boolean isEnabled(int position) {
		if (itemsGroupInfoProvider != null) {
			PositionInGroup positionInGroup = getPositionInGroup(position);
			// For a header row the provider is asked with position -1.
			return itemsGroupInfoProvider.isEnabled(positionInGroup.group, positionInGroup.position);
		}
		return super.isEnabled(position);
	}

	@Override public boolean hasStableIds() {
		if (itemsGroupInfoProvider != null) {
			return itemsGroupInfoProvider.hasStableIds();
		}
		return super.hasStableIds();
	}
	
	@Override
	public void onNewViewCreated(int position, View view, XMLSceneViewBuilder item, ViewGroup parent) {
		PositionInGroup positionInGroup = getPositionInGroup(position);
		if (itemsGroupInfoProvider != null) {
			if (positionInGroup.isHeader()) {
				itemsGroupInfoProvider.onNewHeaderCreated(positionInGroup.group, view, item, parent);
			} else {
				itemsGroupInfoProvider.onNewViewCreated(positionInGroup.group, positionInGroup.position, view, item, parent);
			}
		}
	}

	@Override public void onBindView(int position, View view, ViewGroup parent, XMLSceneViewBuilder item) {
		PositionInGroup positionInGroup = getPositionInGroup(position);
		if (itemsGroupInfoProvider != null) {
			if (positionInGroup.isHeader()) {
				itemsGroupInfoProvider.onBindHeaderView(positionInGroup.group, view, parent, item);
			} else {
				itemsGroupInfoProvider.onBindView(positionInGroup.group, positionInGroup.position, view, parent, item);
			}
		}
	}

	/**
	 * With ranges [0,3) and [3,7), position 3 gives group 1 and in-group position -1, the header;
	 * position 5 gives group 1, position 1. A position outside every range keeps its flat value
	 * with group -1.
	 */
	private PositionInGroup getPositionInGroup(int position) {
		final int group = getGroupNumber(position);
		int groupPosition = position;
		if (group != INVALID_GROUP) {
			Pair<Integer, Integer> groupRanges = groupsRanges.get(group);
			groupPosition = position - groupRanges.first - 1/*-1 for group header*/;
		}
		return new PositionInGroup(group, groupPosition);
	}

	private int getGroupNumber(int position) {
		for (int groupIndex = 0; groupIndex < groupsRanges.size(); groupIndex++) {
			Pair<Integer, Integer> groupRanges = groupsRanges.get(groupIndex);
			if (position >= groupRanges.first && position < groupRanges.second) {
				return groupIndex;
			}
		}
		return INVALID_GROUP;
	}

	public void setItemsGroupInfoProvider(IListItemsGroupInfoProvider itemsGroupInfoProvider) {
		this.itemsGroupInfoProvider = itemsGroupInfoProvider;
	}

	private static final class PositionInGroup {
		int group;
		int position;

		private PositionInGroup(int group, int position) {
			this.group = group;
			this.position = position;
		}

		public boolean isHeader() {
			// Inside a valid group only the first row yields a negative position, -1, since each
			// range starts at its header.
			return position < 0 && group!= INVALID_GROUP;
		}
	}

	public interface IListItemsGroupInfoProvider {
		int getItemsCount(int group);

		int getItemViewType(int group, int position);

		long getItemId(int group, int position);

		boolean isEnabled(int group, int position);

		boolean hasStableIds();

		void onNewViewCreated(int group, int position, View view, XMLSceneViewBuilder item, ViewGroup parent);

		void onNewHeaderCreated(int group, View header, XMLSceneViewBuilder item, ViewGroup parent);

		void onBindView(int group, int position, View view, ViewGroup parent, XMLSceneViewBuilder item);

		void onBindHeaderView(int group, View header, ViewGroup parent, XMLSceneViewBuilder item);
	}
}
