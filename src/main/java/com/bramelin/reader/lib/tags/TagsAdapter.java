/*
 * Backs a drag-sortable list of selected tags and keeps the list, its row views and a copy saved
 * in shared preferences in step. The minus button slides a row left to expose a delete button, and
 * the drag handle starts a reorder. A static reference to the one open row makes these gestures
 * exclusive. Each removal or drop writes the list back for the current group and deletes that
 * group's local tags-feed file.
 */
package com.bramelin.reader.lib.tags;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.TagsManagerBase;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.tags.dragsort.DragSortAdapter;
import com.bramelin.reader.lib.tags.dragsort.NoForegroundShadowBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagsAdapter extends DragSortAdapter<TagsAdapter.MainViewHolder> {

    public static final String TAG = TagsAdapter.class.getSimpleName();

    /**
     * The rows shown follow this list's order; add, remove and move edit it in place.
     */
    private CopyOnWriteArrayList<Tag> data;
    /**
     * Static, so one swiped-open row is tracked across every adapter instance; null means no row
     * is open.
     */
    private static View lastItem = null;

    private TagsManagerBase manager;

    RecyclerView recyclerView;

    public TagsAdapter(TagsManagerBase tagsManager, RecyclerView recyclerView, CopyOnWriteArrayList<Tag> d) {
        super(recyclerView);
        this.data = d;
        this.manager=tagsManager;
        this.recyclerView=recyclerView;
    }

    @Override
    public TagsAdapter.MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tags_selected_list_item, parent, false);
        TagsAdapter.MainViewHolder holder = new TagsAdapter.MainViewHolder(this, view);
        view.setOnClickListener(holder);
        view.setOnLongClickListener(holder);

        return holder;
    }

    public CopyOnWriteArrayList<Tag> getData() {
        return data;
    }

    public void setData(CopyOnWriteArrayList<Tag> data) {
        this.data = data;
    }

    @Override
    public void onBindViewHolder(TagsAdapter.MainViewHolder holder, int position) {

        // An empty list binds nothing, leaving the recycled row as it was.
        if (data != null && data.size() > 0) {

            long itemId = data.get(position).getLocalID();

            String colorId = data.get(position).getColor();
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(0);
            int radius = 1;
            shape.setStroke(radius, 0x4D000000);
            if (TextUtils.isEmpty(colorId)) {
                shape.setColor(Color.BLACK);
            } else {
                // A non-empty color must be a string Color.parseColor accepts, such as #RRGGBB, or
                // it throws.
                shape.setColor(Color.parseColor(colorId));
            }
            holder.text.setText(data.get(position).getName());
            // The row being dragged stays invisible so only its drag shadow shows.
            holder.container.setVisibility((getDraggingId()==itemId) ? View.INVISIBLE : View.VISIBLE);

            // setBackground exists only from API 16, so older versions use the older setter.
            if (Build.VERSION.SDK_INT < 16) {
                holder.item.setBackgroundDrawable(shape);
            } else {
                holder.item.setBackground(shape);
            }

            // Compulsory tags get no minus button, so they cannot be swiped open for deletion.
            if (data.get(position).isCompulsory()) {
                holder.minus.setVisibility(View.INVISIBLE);
            } else {
                holder.minus.setVisibility(View.VISIBLE);
            }
            // The delete button carries its tag, which deleteListener reads to find the row; the
            // button stays disabled until the minus button opens the row.
            holder.delete.setTag(data.get(position));
            holder.delete.setEnabled(false);
            holder.container.postInvalidate();
        }
    }

    @Override
    public long getItemId(int position) {
        return (data != null && data.size() > 0) ? data.get(position).getLocalID() : 0;
    }

    @Override
    public void onDrop(Long id) {
        // The new order is saved before the base class finishes the drop.
        saveData();
        super.onDrop(id);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(Tag item, int dstPos) {
        data.add(dstPos, item);
        notifyItemInserted(dstPos);
    }

    /**
     * Only visible, non-compulsory tags are inserted; position advances after each insert so they
     * keep their order, e.g. tags A and B added at 2 land at 2 and 3.
     */
    public void addItems(List<Tag> items, int position) {
        for (Tag item : items) {
            if(item.isVisibility()&& !item.isCompulsory()) {
                data.add(position, item);
                notifyItemInserted(position);
                position++;
            }
        }
    }

    public void deleteAll() {
        MainViewHolder.closeItem();
        int i = 0;
        // i advances only past compulsory tags, because a removal shifts the next tag into slot i;
        // e.g. [C, A, B] with C compulsory skips C, removes A, then B, and stops at size 1.
        while (data.size() != i) {
            if (data.get(i).isCompulsory()) {
                i++;
                continue;
            }
            data.remove(data.get(i));
            notifyItemRemoved(i);
        }
        saveData();
    }

    public boolean checkIfExist(Tag tag) {
        for (Tag item : getData()) {
            if (tag.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    public void deleteItem(int srcPos) {
        // Closes any open row before the list shifts positions under it.
        MainViewHolder.closeItem();
        data.remove(srcPos);
        saveData();
        notifyItemRemoved(srcPos);
    }

    public void saveData() {
        String groupId = "";
        // The group id comes from the application's click holder, or stays empty when there is
        // none; the saved list and the deleted local file both belong to that group.
        if (((ReaderLibApplicationBase) ReaderLibApplicationBase.getInstance()).clickHolder != null) {
            groupId = ((ReaderLibApplicationBase) ReaderLibApplicationBase.getInstance()).clickHolder.getGroupId();
        }
        SharedPreferencesManager.getSharedInstance().saveTagsList(data, groupId);
        ((ReaderLibApplicationBase)ReaderLibApplicationBase.getInstance()).tagsFeed.getDcsm().getContentTagsFeed(groupId).deleteContentLocalFile();
    }

    public void restoreData() {
        String groupId = "";
        if (((ReaderLibApplicationBase) ReaderLibApplicationBase.getInstance()).clickHolder != null) {
            groupId = ((ReaderLibApplicationBase) ReaderLibApplicationBase.getInstance()).clickHolder.getGroupId();
        }
        // Replaces the list reference without notifying the adapter, so the shown rows change only
        // on a later refresh.
        data = SharedPreferencesManager.getSharedInstance().getTagsList(groupId);
    }

    @Override
    public int getPositionForId(long id) {
        if (data != null && data.size() > 0) {
            for (int i = 0 ; i < data.size() ; i++) {
                if (data.get(i).getLocalID() == id) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean move(int srcPos, int dstPos) {
        // dstPos indexes the list after the removal, e.g. [A, B, C] with move(0, 2) removes A to
        // give [B, C] and inserts it at 2, giving [B, C, A].
        data.add(dstPos, data.remove(srcPos));
        return true;
    }

    static class MainViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TagsAdapter adapter;
        ViewGroup container;
        TextView text;
        ViewGroup item;
        ImageButton minus;
        Button delete;
        ImageView drag;

        public MainViewHolder(TagsAdapter adapter, View itemView) {
            super(adapter,itemView);
            this.adapter=adapter;
            container = (ViewGroup) itemView.findViewById(R.id.container);
            text = (TextView) itemView.findViewById(R.id.text);
            item = (ViewGroup) itemView.findViewById(R.id.tags_selected_item_background);
            minus = (ImageButton) itemView.findViewById(R.id.tags_item_minus);
            minus.setOnClickListener(minusListener);
            delete = (Button) itemView.findViewById(R.id.tags_item_delete);
            delete.setEnabled(false);
            delete.setOnClickListener(deleteListener);
            drag = (ImageView) itemView.findViewById(R.id.tags_item_drag);
            drag.setOnTouchListener(dragListener);
        }

        @Override
        public void onClick(@NonNull View v) {
            closeItem();
        }

        /**
         * Returns false when it closed an open row and true when none was open, so the minus and
         * drag listeners act only when the tap did not just close another row; closing slides the
         * background back by the delete button's width over 500 ms and re-enables the drag handle.
         */
        public static boolean closeItem() {
            if (lastItem != null) {
                lastItem.findViewById(R.id.tags_selected_item_background).animate().setDuration(500).xBy(lastItem.findViewById(R.id.tags_item_delete).getMeasuredWidth()).start();
                lastItem.findViewById(R.id.tags_item_delete).setEnabled(false);
                lastItem.findViewById(R.id.tags_item_drag).setEnabled(true);
                lastItem = null;
                return false;
            }
            return true;
        }

        @Override
        public boolean onLongClick(@NonNull View v) {
            return true;
        }

        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tag myTag = (Tag) v.getTag();
                // The manager's matching tag is made visible again before the row is deleted and
                // the choice area is rebuilt from the manager.
                Tag tag = adapter.manager.findCurrentTag(myTag.getId());
                if (tag != null) {
                    tag.setVisibility(true);
                }
                adapter.deleteItem(adapter.data.indexOf(myTag));
                adapter.manager.getChoiceContent().removeAllViews();
                adapter.manager.addAreaItemsToView(false);

            }
        };

        View.OnClickListener minusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeItem()) {
                    lastItem = itemView;
                    // Slides the background left by the delete button's width, exposing the
                    // button, and disables the drag handle while the row is open.
                    item.animate().setDuration(500).xBy(-delete.getMeasuredWidth()).start();
                    delete.setEnabled(true);
                    drag.setEnabled(false);
                }
            }
        };


        View.OnTouchListener dragListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the handle starts a drag only when no row was open; every touch is
                // consumed either way.
                if (closeItem()) {
                    startDrag();
                }
                return true;
            }
        };

        @Override
        public View.DragShadowBuilder getShadowBuilder(View v, Point touchPoint) {
            return new NoForegroundShadowBuilder(v, touchPoint);
        }
    }
}
