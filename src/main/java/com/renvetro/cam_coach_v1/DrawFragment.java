/*
 * Finished strokes from BuildPathPaintView are handed to a LineTextDrawPathPaintView that keeps
 * them. The build view reports each stroke through onStarted, onChanged and onStopped: while the
 * finger moves, the stroke sits in the draw view's work slot, and on release it is moved into the
 * kept set unless lineLimit strokes are already kept. The colour and the tool type are read from
 * the default SharedPreferences in onCreateView and written back on every change. onCreateView
 * must run before any click or callback, since every handler uses the views it looks up.
 */
package com.renvetro.cam_coach_v1;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.cam_coach_v1.platform.graphics.PathPaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathTypes;
import com.renvetro.cam_coach_v1.platform.widget.BuildPathPaintView;
import com.renvetro.cam_coach_v1.platform.widget.ColorPopupWindow;
import com.renvetro.cam_coach_v1.platform.widget.LineTextDrawPathPaintView;

/**
 * Drawing over the replay video: the build view turns touches into strokes, the draw view keeps
 * them (at most int_draw_line_limit) and shows lengths and angles of joined lines. Free line,
 * line, undo, clear and the colour popup act on them; the colour and the tool are kept in the
 * preferences.
 */
public class DrawFragment extends Fragment implements View.OnClickListener,
		BuildPathPaintView.Callback, ColorPopupWindow.OnColorListener {

	private Uri uri = null;
	private LineTextDrawPathPaintView drawView = null;
	private BuildPathPaintView buildView = null;
	private View freeLineButton = null;
	private View lineButton = null;
	private View colorButton = null;
	/**
	 * Read from int_draw_line_limit in onCreateView and only compared in onStopped.
	 */
	private int lineLimit = 0;

	public DrawFragment() {
		super();
	}

	/**
	 * Called before the fragment is attached, so the uri is only kept.
	 */
	public void init(Uri uri) {
		this.uri = uri;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.draw_fragment, container, false);
		drawView = (LineTextDrawPathPaintView) ret.findViewById(R.id.draw_fragment_draw_view);
		buildView = (BuildPathPaintView) ret.findViewById(R.id.draw_fragment_build_view);
		// The callback is set before the saved type is applied below, so every stroke reaches
		// onStarted, onChanged and onStopped.
		buildView.setCallback(this);
		buildView.setPointMax(getResources().getInteger(R.integer.int_draw_point_limit));
		// With a limit of N, strokes finished after the Nth kept stroke are dropped rather than
		// replacing older ones; undo or clear frees room again.
		lineLimit = getResources().getInteger(R.integer.int_draw_line_limit);

		colorButton = ret.findViewById(R.id.draw_fragment_color);
		freeLineButton = ret.findViewById(R.id.draw_fragment_free_line);
		lineButton = ret.findViewById(R.id.draw_fragment_line);
		colorButton.setOnClickListener(this);
		freeLineButton.setOnClickListener(this);
		lineButton.setOnClickListener(this);
		ret.findViewById(R.id.draw_fragment_undo).setOnClickListener(this);
		ret.findViewById(R.id.draw_fragment_delete).setOnClickListener(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The view's own colour is the default, so when nothing has been saved the build view
		// keeps the colour it started with.
		buildView.setColor(pref.getInt(getString(R.string.str_pref_draw_color), buildView.getColor()));
		// Must come after the two tool buttons are found, because setType marks one of them
		// selected; it also writes the type straight back to the preferences.
		setType(pref.getInt(getString(R.string.str_pref_draw_state), PathTypes.FREELINE));
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.draw_fragment_free_line:
			setType(PathTypes.FREELINE);
			break;
		case R.id.draw_fragment_line:
			setType(PathTypes.LINE);
			break;
		case R.id.draw_fragment_undo:
			// Only the kept set changes; a stroke still in the work slot is not touched.
			drawView.removeLast();
			break;
		case R.id.draw_fragment_delete:
			drawView.clear();
			break;
		case R.id.draw_fragment_color:
			// A new popup is made on every tap; the chosen colour comes back through onColor.
			ColorPopupWindow popup = new ColorPopupWindow(getActivity(), this);
			popup.setContentView();
			popup.showAsDropDown(colorButton);
			break;
		default:
			break;
		}
	}

	@Override
	public void onColor(int color) {
		buildView.setColor(color);
		// Saved at once, so the next onCreateView starts with this colour.
		putInt(R.string.str_pref_draw_color, color);
	}

	@Override
	public void onStarted(PathPaint pp) {
		// The stroke in progress goes to the work slot, not the kept set, so it does not count
		// against lineLimit while it is drawn.
		drawView.workSet(pp, true);
	}

	@Override
	public void onChanged(PathPaint pp) {
		drawView.workSet(pp, true);
	}

	@Override
	public void onStopped(PathPaint pp) {
		// The work slot is emptied first so the stroke is not drawn twice. When the limit is
		// reached, the released stroke is gone from the screen entirely.
		drawView.workClear();
		if (drawView.size() < lineLimit) {
			drawView.set(pp, true);
		}
	}

	/**
	 * The buttons and the stored value follow buildView.getType() rather than the argument, so
	 * they match whatever type the build view actually took, even for a stored int it does not
	 * know.
	 */
	private void setType(int type) {
		buildView.setType(type);
		freeLineButton.setSelected(buildView.getType() == PathTypes.FREELINE);
		lineButton.setSelected(buildView.getType() == PathTypes.LINE);
		putInt(R.string.str_pref_draw_state, buildView.getType());
	}

	/**
	 * commit() writes synchronously on the calling thread, and its boolean result is ignored.
	 */
	private void putInt(int keyId, int value) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt(getString(keyId), value).commit();
	}
}
