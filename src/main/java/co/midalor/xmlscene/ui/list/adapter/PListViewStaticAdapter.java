package co.midalor.xmlscene.ui.list.adapter;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * One row per child builder, in XML order. Each row is its own view type, so a recycled row is
 * only ever reused for the same position.
 */
public class PListViewStaticAdapter extends PBaseListAdapter {

    @Override
    public int getCount() {
        return childViewBuilders.size();
    }

    @Override
    public XMLSceneViewBuilder getItem(int position) {
        return childViewBuilders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Types run from 0 to count - 1, so each stays below getViewTypeCount, as the list
        // requires.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // a list needs at least one view type, even with no rows
        return Math.max(1, childViewBuilders.size());
    }
}
