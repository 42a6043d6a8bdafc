/*
 * Shows a ComboItem's entries in a Spinner and reports each selection to a ComboListener as the
 * item prefix plus the entry id, or an empty string for id 0. The first entry with id 0 is the
 * reset entry. A reset button, visible only while another entry is selected, jumps back to it.
 * setItem rebuilds the adapter and selects the reset entry before attaching the selection
 * listener.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import listeners.ComboListener;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.Iterator;
import java.util.List;

import model.ComboItem;
import model.ComboEntry;

import app.zalvovex.ViewUtils;

public class JGComboView extends ConstraintLayout {
    private ComboItem item;
    private Spinner spinner;
    /**
     * Index of the first id-0 entry, or -1 when there is none, which turns every reset into a
     * no-op.
     */
    private int resetPosition;
    private ImageButton resetButton;
    private ComboListener listener;

    public ComboItem getItem() {
        return item;
    }

    public ComboListener getListener() {
        return listener;
    }

    public void setItem(ComboItem item) {
        this.item = item;
        refreshAdapter();
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    public JGComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Scans in list order and keeps the first match; for ids 5, 0, 0 the result is 1.
     */
    private void findResetPosition(List<ComboEntry> entries) {
        resetPosition = -1;
        int position = 0;
        Iterator<ComboEntry> it = entries.iterator();
        while(it.hasNext()) {
            if (it.next().getId() == 0) {
                resetPosition = position;
                break;
            }
            position++;
        }
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                // With prefix "cat" and id 7 this reports "cat7".
                listener.onSelectionChanged(JGComboView.this, id == 0 ? "" : (item.getPrefix() + Long.toString(id)));
            }
            updateResetButton(id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Inflates the combo layout into this view and wires the reset button.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.jgview_00_comboview, this);

        spinner = findViewById(R.id.itemList);
        resetButton = findViewById(R.id.btnReset);

        ViewUtils.setOnClick(resetButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelectionReset(true, false);
            }
        });
    }

    private void applySelectionReset(boolean keepListener, boolean force) {
        // Acts only with a reset entry. Either the current selection differs from it, or force is
        // set, as when a new adapter is installed.
        if ((spinner != null) && ((spinner.getSelectedItemId() != 0) || force) && (resetPosition >= 0)) {
            // With keepListener false the selection listener is detached while the selection is
            // changed.
            if (!keepListener) {
                spinner.setOnItemSelectedListener(null);
            }
            spinner.setSelection(resetPosition, false);
            updateResetButton(0);
            if (!keepListener) {
                spinner.setOnItemSelectedListener(itemSelectedListener);
            }
        }
    }

    /**
     * Resets without keeping the listener attached during the change.
     */
    public void resetSelection() {
        applySelectionReset(false, false);
    }
    /**
     * The reset button is hidden for id 0 and shown for any other id.
     */
    private void updateResetButton(long selectedId) {
        spinner.setSelected(false);
        spinner.setSelected(selectedId != 0);
        ViewUtils.setVisibility(resetButton, selectedId == 0 ? INVISIBLE : VISIBLE);
    }

    /**
     * Reports each entry's own id as the item id, so the listener's id and getSelectedItemId match
     * entry ids; a null entry counts as 0.
     */
    private static class ItemAdapter extends ArrayAdapter<ComboEntry> {

        ItemAdapter(Context context, int layoutResID, List<ComboEntry> entryList) {
            super(context, layoutResID, entryList);
        }

            @Override
            public long getItemId(int i) {
                ComboEntry entry = getItem(i);
                return entry != null ? entry.getId() : 0;
        }

    }

    /**
     * Setting a null item clears the adapter and leaves resetPosition as it was.
     */
    private void refreshAdapter() {
        if (spinner != null) {
            if (item != null) {
                findResetPosition(item.getEntries());
                ArrayAdapter<ComboEntry> itemAdapter = new ItemAdapter(getContext(),
                        R.layout.jgview_04_combo_item, item.getEntries());
                itemAdapter.setDropDownViewResource(R.layout.jgview_04_combo_dropdown_item);
                spinner.setAdapter(itemAdapter);
                applySelectionReset(false, true);
                // The reset above attaches the listener only when an entry with id 0 exists.
                spinner.setOnItemSelectedListener(itemSelectedListener);
            } else {
                spinner.setAdapter(null);
            }
        }
    }

}
