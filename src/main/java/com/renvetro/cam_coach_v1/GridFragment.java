/*
 * The views are looked up in onCreateView and dropped in onDestroyView, while the adapter field
 * outlives them, so an adapter set at any time is attached to each new grid. setListShown swaps
 * the progress and grid containers and keeps the current state in gridShown. Subclasses react to
 * taps and scroll states by overriding onGridItemClick and onGridStateChanged, which the grid's
 * listeners call. The choice and checked-item methods use gridView without a null check, so they
 * are only valid between onCreateView and onDestroyView.
 */
package com.renvetro.cam_coach_v1;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A Fragment that shows a GridView the way ListFragment shows a list: an adapter, a progress state
 * until the data is shown, an empty text, and hooks for item clicks and scroll states.
 */
public class GridFragment extends Fragment {

	protected GridView gridView = null;

	private ListAdapter adapter = null;
	private View progressContainer = null;
	private View gridContainer = null;
	private View emptyText = null;
	/**
	 * Starts true and is set true again on every new view, so a fresh view counts as showing the
	 * grid and setListShown(true) does nothing until false has been set.
	 */
	private boolean gridShown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.grid_fragment, container, false);
		progressContainer = ret.findViewById(R.id.grid_fragment_progress_container);
		gridContainer = ret.findViewById(R.id.grid_fragment_grid_container);
		emptyText = ret.findViewById(R.id.grid_fragment_grid_container_text);
		gridView = (GridView) ret.findViewById(R.id.grid_fragment_grid_container_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onGridItemClick((GridView) parent, view, position, id);
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				onGridStateChanged(scrollState);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// An adapter set before the view existed is attached here.
		if (adapter != null) {
			gridView.setAdapter(adapter);
		}
		gridShown = true;
		return ret;
	}

	@Override
	public void onDestroyView() {
		// After this, setListAdapter only stores the adapter, and setEmpty and setListShown return
		// without effect until the next onCreateView.
		gridView = null;
		progressContainer = null;
		gridContainer = null;
		emptyText = null;
		super.onDestroyView();
	}

	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (gridView != null) {
			gridView.setAdapter(adapter);
		}
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	/**
	 * Shows the grid (true) or the progress indicator (false), fading between them.
	 */
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownWithoutAnim(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Shows the empty text in place of the items.
	 */
	public void setEmpty(boolean empty) {
		if (emptyText != null) {
			emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

	public void setChoiceModeMultipleModal(AbsListView.MultiChoiceModeListener listener) {
		// No null check on gridView: calling this before onCreateView or after onDestroyView
		// throws a NullPointerException.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(listener);
	}

	public long[] getCheckedItemIds() {
		return gridView.getCheckedItemIds();
	}

	public int getCheckedItemCount() {
		return gridView.getCheckedItemCount();
	}

	protected void onGridItemClick(GridView l, View v, int position, long id) {
	}

	protected void onGridStateChanged(int scrollState) {
	}

	private void setListShown(boolean shown, boolean animate) {
		// Returns early when there is no view or the state is unchanged. For example, a second
		// setListShown(false) in a row neither restarts the fades nor touches visibility.
		if (progressContainer == null || gridShown == shown) {
			return;
		}
		gridShown = shown;
		View in = shown ? gridContainer : progressContainer;
		View out = shown ? progressContainer : gridContainer;
		// Without animation only the visibilities change; with it, the fades run while the views
		// are switched at once below.
		if (animate) {
			out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		}
		out.setVisibility(View.GONE);
		in.setVisibility(View.VISIBLE);
	}
}
