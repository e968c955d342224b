package lormezo.feng.gao;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/**
 * The host box: an editable text with a drop-down of the saved host names.
 */
public class CComboBox extends AutoCompleteTextView {

	private ArrayList<String> m_items = new ArrayList<String>();
	private ArrayAdapter<String> m_adapter;

	public CComboBox(Context context) {
		super(context);
		// A tap offers the whole list; typing filters it.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_adapter != null) {
					m_adapter.getFilter().filter(null);
					showDropDown();
				}
			}
		});
	}

	public void setSuggestionSource(ArrayList<String> items) {
		m_items = new ArrayList<String>(items);
		// The adapter works on its own copy, so a filter never shortens m_items.
		m_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(m_items));
		setAdapter(m_adapter);
	}

	/** The whole list, whatever the drop-down shows now. */
	public String[] getItems() {
		return m_items.toArray(new String[0]);
	}

	/** Takes the host in the box out of the list and empties the box. */
	public void removeSelectedItem() {
		m_items.remove(getText().toString().trim());
		setSuggestionSource(m_items);
		setText("");
	}
}
