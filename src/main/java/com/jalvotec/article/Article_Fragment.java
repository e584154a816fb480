/*
 * Tab page that builds one TextView with a fixed label in code, ignoring the inflater, container
 * and saved state.
 */
package com.jalvotec.article;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.TextView;

public class Article_Fragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText("阅读");
		return view;
	}
}
