/*
 * A BaseAdapter that keeps its items in a private list, leaving subclasses to supply only getView.
 * None of the mutators call notifyDataSetChanged, so callers must do that after changing the list.
 * updateItemsList replaces the contents only when the sizes differ or two non-null items at the
 * same position are not equal.
 */
package gr.zaltador.library.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/************************************************************
 *
 *          ABSTRACT BASE ADAPTER TO USE WITH
 *                  ZALTADOR ANDROID APPS
 *
 ************************************************************/

public abstract class ZaltadorListAdapter<T> extends BaseAdapter {

    private List<T> listItems = new ArrayList<>();

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public T getItem(int position) {
        // A position past the end gives null. A negative position still reaches ArrayList.get,
        // which throws IndexOutOfBoundsException.
        if (position < getCount()) {
            return listItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever items are added or removed in
        // front.
        return position;
    }

    public void addItem(T obj) {
        listItems.add(obj);
    }

    public void removeItem(int position) {
        // Removes by index, not by object, and throws for a position outside the list.
        listItems.remove(position);
    }

    public void clearAll() {
        listItems.clear();
    }

    public void addAll(ArrayList<T> list) {
        for (T everyObject : list) {
            addItem(everyObject);
        }
    }

    /**
     * When nothing differs, the existing item objects are kept. For example, with [a,b] shown and
     * [a,c] passed, the list is replaced at the second pair. With [a,null] shown and [a,x] passed,
     * that pair is skipped and the list is kept.
     */
    public void updateItemsList(ArrayList<T> itemsShown) {

        if (itemsShown.size() == listItems.size()) {

            Iterator<T> iterShown = listItems.iterator();
            Iterator<T> iterNewlyPassed = itemsShown.iterator();

            while (iterShown.hasNext() && iterNewlyPassed.hasNext()) {

                T shown = iterShown.next();
                T np = iterNewlyPassed.next();

                if (shown != null && np != null) {
                    if (!shown.equals(np)) {
                        clearAll();
                        addAll(itemsShown);
                        // clearAll has just changed listItems, so going on with iterShown would
                        // throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
        // different length..
        else {
            clearAll();
            addAll(itemsShown);
        }
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

}
