/*
 * Tab page that builds one TextView with a fixed label in code and ignores the container and saved
 * state.
 */
package com.jalvotec.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.TextView;

public class UserCenter extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText("用户中心");
		return view;
	}
}
