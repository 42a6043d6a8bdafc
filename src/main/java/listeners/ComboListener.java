/*
 * Callback a combo view sends when its chosen entry changes, passing the key to filter by.
 */
package listeners;

import com.meldetec.rutando.jg.JGView_00.JGComboView;

public interface ComboListener {
    /**
     * key is the combo's prefix followed by the chosen entry's id, or "" for no selection.
     */
    void onSelectionChanged(JGComboView comboView, String key);
}
