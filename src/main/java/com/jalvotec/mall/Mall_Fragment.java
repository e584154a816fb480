/*
 * Tab page that builds one TextView with a fixed label in code instead of inflating a layout.
 */
package com.jalvotec.mall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.TextView;

public class Mall_Fragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText("商店");
		return view;
	}
}
