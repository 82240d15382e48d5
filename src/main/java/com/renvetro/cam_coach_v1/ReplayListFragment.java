/*
 * Shows the replay videos stored by ReplayVideoProvider as a grid of thumbnails with dates, and
 * lets the user open one, compare two, or delete several. A CursorLoader fills a
 * SimpleCursorAdapter, and ViewBinderImpl binds each cell: it formats the date directly and posts
 * thumbnail fetches to workHandler, which hand bitmaps back through uiHandler. Multi-select runs
 * through ActionModeListenerImpl, whose menu state follows the checked count. Deletions go through
 * a confirm dialog, or start on their own after a load finds rows whose files are gone;
 * DeleteRunnable removes each MediaStore entry and provider row while a progress dialog counts up.
 */
package com.renvetro.cam_coach_v1;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;
import com.renvetro.cam_coach_v1.platform.dialog.ProgressDialogFragment;
import com.renvetro.cam_coach_v1.utils.DateFormat;
import com.renvetro.cam_coach_v1.utils.WorkHandler;

import java.io.File;
import java.util.ArrayList;

public class ReplayListFragment extends GridFragment {
    private static final String TAG = "ReplayListFragment";
    private static final boolean D = false;
    
    /**
     * One-placeholder selection, bound in DeleteRunnable to the MediaStore video id looked up for
     * a replay row.
     */
    private static final String MEDIASTORE_DELETE_ID = 
            MediaStore.Video.Media._ID + "=?";
    private static final String REPLAY_DELETE_ID = 
            "_id=?";
            
    /**
     * Columns fetched by the loader and by the single-row helpers; code reads them as
     * PROJECTION_LOADER[0], [1] and [3], so reordering the array changes which column those reads
     * hit.
     */
    static final String[] PROJECTION_LOADER = {
        "replayvideotable_video_id",          // [0]
        "replayvideotable_data",              // [1]
        "replayvideotable_datetime",          // [2]
        "_id",                                // [3]
    };

    /**
     * Paired by position with the two view ids in setMyAdapter, so [0] binds to the image and [1]
     * to the text; ViewBinderImpl also matches columns by these names.
     */
    static final String[] PROJECTION_ADAPTER = {
        "replayvideotable_video_id",          // [0]
        "replayvideotable_datetime",          // [1]        
    };
    
    /**
     * Only a row count is needed, so one column is enough.
     */
    static final String[] PROJECTION_SIZE = {
        "_id",                                // [0]
    };
    
    /**
     * True while the grid is being scrolled by touch or fling; ViewBinderImpl skips thumbnail
     * loading while it is set, and going idle clears it and rebinds.
     */
    private boolean isBusy;
    /**
     * One options object shared by every thumbnail request.
     */
    private final BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
    /**
     * Thumbnail and delete jobs are posted here; it is initialised in onResume and deinitialised
     * in onPause.
     */
    private final WorkHandler workHandler = new WorkHandler();
    /**
     * A no-argument Handler binds to the looper of the thread that built the fragment; background
     * jobs post their view and dialog updates back through it.
     */
    private final Handler uiHandler = new Handler();
    private final ActionModeListenerImpl actionModeListenerImpl = 
            new ActionModeListenerImpl();
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
            new LoaderCallbacksImpl();
    
    /**
     * ContentResolver
     */
    private ContentResolver contentResolver;
    
    private static final String DIALOG_DELETE = 
            "ReplayListFragment.DELETE";
    /**
     * Non-null while the delete confirmation is up, which stops a second one from being shown;
     * deleteListener clears it on either answer.
     */
    private OkDialogFragment deleteDialog;
    
    private static final String DIALOG_PROGRESS = 
            "ReplayListFragment.PROGRESS"; 
    /**
     * Non-null while the progress dialog is up; dismissProgressDialog clears it so the next
     * showProgressDialog builds a fresh one.
     */
    private ProgressDialogFragment progressDialog;
    
    public ReplayListFragment() {
        contentResolver = null;
        isBusy = false;
        
        deleteDialog = null;
        progressDialog = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // size() and the provider helpers use this resolver, so they rely on onCreate having run.
        contentResolver = getActivity().getContentResolver();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Paired with deinit in onPause, so jobs are posted only while the fragment is resumed.
        workHandler.init();
    }

    @Override
    public void onPause() {
        workHandler.deinit();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The contextual bar is ended on stop, detach and state save, so it does not outlive the
        // visible grid.
        finishActionMode();        
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        finishActionMode();
        super.onDetach();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        finishActionMode();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setHasOptionsMenu(false);
        
        // The adapter has to exist before the loader starts, because onLoadFinished swaps its
        // cursor into whatever getListAdapter returns.
        setMyAdapter();
        setMyLoader(getResources().getInteger(R.integer.int_loader_replaylist), 
                loaderCallbacks);
    }
    
    /**
     * select action-mode by index
     * @param pos    select index
     */
    public void selectActionMode(final int pos) {
        // In multiple-choice modal mode, checking an item also fires onItemCheckedStateChanged,
        // which refreshes the menu.
        gridView.setItemChecked(pos, true);
    }
    
    /**
     * select all items
     */
    public void selectAllItem() {
        // Each setItemChecked call fires the check listener in turn, so the menu ends in the state
        // for the full count: with 5 items, play is disabled and delete enabled.
        final int count = gridView.getCount();
        for (int i = 0; i < count; i++) {
            gridView.setItemChecked(i, true);
        }
    }

    /**
     * fetch replay-video-list size
     * @return    count
     */
    public int size() {
        // Queries the whole table just to count its rows.
        Cursor cursor = contentResolver.query(
                ReplayVideoProvider.CONTENT_URI, 
                PROJECTION_SIZE, 
                null, 
                null, 
                null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }
    
    /**
     * get action-mode listener
     * @return    ActionMode.Callback interface
     */
    public ActionMode.Callback getActionModeListener() {
        return actionModeListenerImpl;
    }
    
    /**
     * set list adapter
     */
    private void setMyAdapter() {
        // Built with a null cursor; onLoadFinished supplies the real one through swapCursor.
        SimpleCursorAdapter simpleAdapter = new SimpleCursorAdapter(
                getActivity(), 
                R.layout.replay_list_grid_item, 
                null, 
                PROJECTION_ADAPTER,
                new int[] {R.id.replay_list_grid_item_image, R.id.replay_list_grid_item_text},
                0);
        
        simpleAdapter.setViewBinder(new ViewBinderImpl());
        
        setListAdapter(simpleAdapter);
        // Kept hidden until the first load finishes.
        setListShown(false);
        setChoiceModeMultipleModal(actionModeListenerImpl);
    }
    
    @Override
    protected void onGridItemClick(final GridView l, final View v, final int position, final long id) {
        // to be called super-class
        super.onGridItemClick(l, v, position, id);
        
        // Outside action mode a tap opens the player; inside it, the tap only marks the position
        // checked.
        if (!actionModeListenerImpl.isPrepared()) {
            Object item = l.getItemAtPosition(position);
            // A cursor adapter returns its cursor moved to the tapped row, so the player reads
            // that row's _id.
            if (item instanceof Cursor) {
                Cursor cursor = (Cursor)item;
                startReplayVideoPlayer(cursor);
            }
                        
        } else {
            // select action mode
            selectActionMode(position);
        }
    }
    
    @Override
    protected void onGridStateChanged(final int scrollState) {
        // Going idle rebinds the visible cells with notifyDataSetChanged, so thumbnails skipped
        // during the scroll get loaded.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // scroll is stopped
            isBusy = false;
            SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
            adapter.notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // scroll by user operation.
            isBusy = true;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            // scroll by user operation.
            isBusy = true;
            break;
        default:
            break;
        }
    }
    
    /**
     * set loader
     * @param id                LoaderID
     * @param callbacks         LoaderManager.LoaderCallbacks<Cursor> impl
     */
    private void setMyLoader(int id, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        // Uses initLoader when no loader with this id exists, and restartLoader otherwise, so an
        // existing loader reruns its query with the current callbacks.
        Loader<Object> loader = (Loader<Object>)getLoaderManager().getLoader(id);
        if (loader == null) {
            getLoaderManager().initLoader(
                    id, 
                    null, 
                    callbacks);
        } else {
            getLoaderManager().restartLoader(
                    id, 
                    null, 
                    callbacks);
        }        
    }
    
    private void startReplayVideoPlayer(Cursor cursor) {
        Bundle bundle = new Bundle();
        final Intent intent = new Intent(
                getActivity().getApplicationContext(), 
                ReplayVideoPlayerActivity.class);
        
        // Uses the provider row's _id rather than the MediaStore video id; id 42 gives CONTENT_URI
        // with 42 appended.
        long id = cursor.getLong(
                cursor.getColumnIndex(
                        "_id"));
        Uri uri = ContentUris.withAppendedId(
                ReplayVideoProvider.CONTENT_URI, 
                id);
        
        // The player activity reads the URI back under this same string key.
        bundle.putParcelable(
                getString(R.string.str_key_uri), 
                uri);
        intent.putExtras(bundle);
        startActivity(intent);       
    }
    
    private void startCompareVideoPlayer(Cursor cursor1, Cursor cursor2) {
        Bundle bundle = new Bundle();
        final Intent intent = new Intent(
                getActivity().getApplicationContext(), 
                CompareVideoPlayerActivity.class);
        
        // The first cursor becomes the left URI and the second becomes the right.
        long id1 = cursor1.getLong(
                cursor1.getColumnIndex(
                        "_id"));
        long id2 = cursor2.getLong(
                cursor1.getColumnIndex(
                        "_id"));        
        
        Uri uri1 = ContentUris.withAppendedId(
                ReplayVideoProvider.CONTENT_URI, 
                id1);        
        Uri uri2 = ContentUris.withAppendedId(
                ReplayVideoProvider.CONTENT_URI, 
                id2);        
        
        bundle.putParcelable(getString(R.string.str_key_uri_left), uri1);
        bundle.putParcelable(getString(R.string.str_key_uri_right), uri2);
        intent.putExtras(bundle);
        startActivity(intent);       
    }
    
    /**
     * Returns a cursor moved to the matching row, or null when nothing matches; the caller owns a
     * returned cursor and must close it.
     */
    private Cursor getCursorFromReplayVideoProvider(long id) {
        Cursor ret = null;
        
        String selection = "_id=" + id;
        
        Cursor cursor = contentResolver.query(
                ReplayVideoProvider.CONTENT_URI, 
                ReplayListFragment.PROJECTION_LOADER, 
                selection, 
                null, 
                null);
        
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                ret = cursor;
            }
                
            if (ret == null) {
                // no matching row, close the cursor.
                cursor.close();
            }   
        }
        
        return ret;
    }
    
    /**
     * Returns the row's video id column, read as an int, or -1 when no row matches or the query
     * gives no cursor; any cursor it opens is closed before returning.
     */
    private long getVideoIdFromReplayVideoProvider(long id) {
        long ret = -1;
        
        String selection = "_id=" + id;
        
        Cursor cursor = contentResolver.query(
                ReplayVideoProvider.CONTENT_URI, 
                ReplayListFragment.PROJECTION_LOADER, 
                selection, 
                null, 
                null);
        
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                ret =  cursor.getInt(
                        cursor.getColumnIndex(
                                ReplayListFragment.PROJECTION_LOADER[0]));
            }
            cursor.close();
        }
        
        return ret;
    }
    
    /**
     * Shows the confirmation only if none is already showing.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new OkDialogFragment();
            deleteDialog.init(
                    deleteListener, 
                    R.string.SS3030STjbwqmxyl, 
                    R.string.SS3030STtfpcgqsk,
                    R.string.SS3030STmyvobvoa);
            deleteDialog.show(
                    getFragmentManager(), 
                    DIALOG_DELETE);
        }
    }
    
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
            // Passes no listener to the progress dialog.
            progressDialog.init(
                    null, 
                    -1, 
                    -1, 
                    R.string.SS3030STpsgpysmf, 
                    false);
            progressDialog.show(
                    getFragmentManager(), 
                    DIALOG_PROGRESS);
        }
    }
    
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    
    /**
     * Both answers clear deleteDialog so the next delete can show the dialog again; only OK starts
     * the work.
     */
    private OkDialogFragment.OnOkListener deleteListener = 
            new OkDialogFragment.OnOkListener() {
        
        @Override
        public void onCancel() {
            deleteDialog = null;
        }
        
        @Override
        public void onOk() {
            deleteDialog = null;
            
            showProgressDialog();
            // The checked ids are read at the moment OK is pressed, and DeleteRunnable copies
            // them.
            workHandler.post(new DeleteRunnable(getCheckedItemIds()));
        }
    };

    /**
     * Public entry point; it does nothing when no action mode is live.
     */
    public void finishActionMode() {
        if (actionModeListenerImpl != null) {
            actionModeListenerImpl.finishActionMode();            
        }
    }
    
    /**
     * Tracks the live ActionMode so it can be finished from outside, and exposes isPrepared, which
     * onGridItemClick uses to choose between playing and selecting.
     */
    private class ActionModeListenerImpl 
            implements AbsListView.MultiChoiceModeListener {
        /**
         * now action-mode
         */
        ActionMode actionMode = null;
        /**
         * action mode is prepared
         */
        private boolean isPrepared = false;
        
        
        /**
         * finish action mode
         */
        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        
        /**
         * is prepared action-mode
         * @return true if action-mode is prepared
         */
        public boolean isPrepared() {
            return isPrepared;
        }
        
        /**
         * called when action-mode is created.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // for finish action-mode later
            actionMode = mode;
            // Play starts disabled; applySelectCount enables it only when exactly two items are
            // checked.
            mode.getMenuInflater().inflate(R.menu.replay_list_menu, menu);
            menu.findItem(R.id.replay_list_menu_play)
                .setEnabled(false);
            isPrepared = true;
            return true;
        }

        /**
         * called every time before action-mode is shown.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            applySelectCount(mode);            
            isPrepared = true;
            return true;
        }

        /**
         * called when action-mode is destroy
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both makes finishActionMode a no-op afterwards and sends taps back to
            // opening the player.
            isPrepared = false;
            actionMode = null;
        }

        /**
         * called when action-mode menu-item is selected  
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.replay_list_menu_select_all:
                    selectAllItem();
                    break;
                    
                case R.id.replay_list_menu_play:
                    long[] ids = getCheckedItemIds();
                    // Comparison needs exactly two rows; the menu also enables play only at that
                    // count.
                    if (ids.length == 2) {
                        Cursor c1 = getCursorFromReplayVideoProvider(ids[0]);
                        Cursor c2 = getCursorFromReplayVideoProvider(ids[1]);
                        
                        // A row removed since it was checked gives a null cursor: nothing opens.
                        if ((c1 != null) && (c2 != null)) {
                            startCompareVideoPlayer(c1, c2);
                        }
                        
                        if (c1 != null) {
                            c1.close();
                        }
                        if (c2 != null) {
                            c2.close();
                        }
                    }
                    
                    break;
                    
                case R.id.replay_list_menu_delete:
                    showDeleteDialog();
                    break;
                    
                default:
                    break;
            }
            
            // Returns true for every item, unknown ones included.
            return true; //consume event 
        }

        /**
         * called when items selection-state is changed.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            applySelectCount(mode);
        }
        
        /**
         * apply selected-count to action-mode menu-item state
         * @param mode    action-mode
         */
        private void applySelectCount(ActionMode mode) {
            // Maps the checked count to the menu: 0 disables both items, 2 enables both, and any
            // other count (1, or 3 and up) disables play and enables delete; with 3 checked, only
            // delete is usable.
            final int selectCount = getCheckedItemCount();
            
            MenuItem playItem = mode.getMenu().findItem(R.id.replay_list_menu_play);
            MenuItem deleteItem = mode.getMenu().findItem(R.id.replay_list_menu_delete);
            
            playItem.isEnabled();
            
            if (selectCount == 2){
                if (!playItem.isEnabled()) {
                    playItem.setEnabled(true);
                }
                if (!deleteItem.isEnabled()) {
                    deleteItem.setEnabled(true);
                }
            } else if (selectCount == 0) {
                if (playItem.isEnabled()) {
                    playItem.setEnabled(false);
                }
                if (deleteItem.isEnabled()) {
                    deleteItem.setEnabled(false);
                }
            } else {
                if (playItem.isEnabled()) {
                    playItem.setEnabled(false);
                }
                if (!deleteItem.isEnabled()) {
                    deleteItem.setEnabled(true);
                }
            }
        }
        
    }
    
    /**
     * Fetches a MINI_KIND MediaStore thumbnail for the video id held in the view's tag, then posts
     * it back through uiHandler to show and reveal the image.
     */
    private class ImageViewBinderRunnable implements Runnable {
        private final ImageView imageView;
        private Bitmap bmp;
        
        public ImageViewBinderRunnable(ImageView imageView) {
            this.imageView = imageView;
            bmp = null;
        }
        
        @Override
        public void run() {
            // The tag is read when the job runs, not when it was posted.
            Integer videoId = (Integer)imageView.getTag();
            
            bmp = MediaStore.Video.Thumbnails.getThumbnail(
                    contentResolver, 
                    videoId, 
                    MediaStore.Video.Thumbnails.MINI_KIND, 
                    bmpOptions);
            
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bmp);
                }
            });
        }
    }
    /**
     * Returns true for the columns it binds itself, so SimpleCursorAdapter skips its own binding
     * for them; other columns return false and fall back to the adapter.
     */
    private class ViewBinderImpl implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor,
                int columnIndex) {
            
            boolean ret = false;
            
            // While scrolling, the image column returns false here and is left to the adapter.
            if ((!isBusy) && 
                PROJECTION_ADAPTER[0].equals(cursor.getColumnName(columnIndex)) &&
                (view instanceof ImageView)) {
                
                int videoId = (cursor.getInt(columnIndex));

                // The tag carries the video id to ImageViewBinderRunnable.
                view.setTag(videoId);
                
                ImageViewBinderRunnable runnable = new ImageViewBinderRunnable((ImageView)view);
                workHandler.post(runnable);
                
                ret = true;
            }
            
            if (PROJECTION_ADAPTER[1].equals(cursor.getColumnName(columnIndex)) &&
                    (view instanceof TextView)) {
                
                TextView textView = (TextView)view;
                
                long longDateTime = cursor.getLong(columnIndex);
                
                // The stored value is multiplied by 1000 before formatting, so a stored 1500
                // becomes 1500000.
                String date = DateFormat.getDateTime(longDateTime * 1000);
                
                textView.setText(date);
                
                ret = true;
            }
            
            return ret;
        }
    }
    
    private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loads every row with PROJECTION_LOADER, with no selection or sort order.
            return new CursorLoader(
                    getActivity(), 
                    ReplayVideoProvider.CONTENT_URI, 
                    PROJECTION_LOADER, 
                    null, 
                    null, 
                    null);
        }

        /**
         * background initial-query finish handle
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            final ListAdapter listAdapter = getListAdapter();
            
            if (data.getCount() > 0) {
                setEmpty(false);
            } else {
                setEmpty(true);
            }
            
            if (listAdapter instanceof SimpleCursorAdapter) {
                SimpleCursorAdapter simple = (SimpleCursorAdapter)listAdapter;
                simple.swapCursor(data);
            }
            
            // fragment is currently resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownWithoutAnim(true);
            }
            
            // delete rows whose video file no longer exists
            if (data != null &&
                data.moveToFirst()) {
                ArrayList<Long> list = new ArrayList<Long>();
                
                do {
                    String filename = 
                            data.getString(
                            data.getColumnIndex(
                            PROJECTION_LOADER[1]));
                    
                    File file = new File(filename);
                    
                    if (!file.exists()) {
                        list.add(data.getLong(
                                data.getColumnIndex(
                                        PROJECTION_LOADER[3])));
                    }
                    
                } while(data.moveToNext());
                
                int size = list.size();
                if (size > 0) {
                    // Copies the boxed list into the long[] that DeleteRunnable takes.
                    long[] deleteList = new long[size];
                    
                    for (int i = 0; i < size; i++) {
                        deleteList[i] = list.get(i);
                    }
                    
                    // Shows the dialog and posts the delete through uiHandler rather than doing it
                    // inside the loader callback.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog();
                            workHandler.post(new DeleteRunnable(deleteList));
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            final ListAdapter listAdapter = getListAdapter();
            if (listAdapter instanceof SimpleCursorAdapter) {
                SimpleCursorAdapter simple = (SimpleCursorAdapter)listAdapter;
                simple.swapCursor(null);
            }
        }
    }
    
    /**
     * Copies the ids at construction, so later changes to the caller's array do not change what
     * gets deleted.
     */
    private class DeleteRunnable implements Runnable {
        private long[] ids;
        
        public DeleteRunnable(long[] ids) {
            this.ids = null;

            int length = 0;
            if (ids != null) {
                length = ids.length;
                this.ids = new long[length];
            }
            
            for (int i = 0; i < length; i++) {
                this.ids[i] = ids[i];
            }
        }

        @Override
        public void run() {
            // The maximum is the id count, and progress rises by one per id, so 4 ids report 1 to
            // 4.
            if (progressDialog != null) {
                progressDialog.setMax(ids.length);
            }
            
            int progress = 0;
            
            for (long id : ids) {
                // The MediaStore entry is deleted first because its video id is looked up from the
                // replay row; deleting the replay row first would make that lookup return -1.
                contentResolver.delete(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                        MEDIASTORE_DELETE_ID, 
                        new String[] {String.valueOf(getVideoIdFromReplayVideoProvider(id))});

                contentResolver.delete(
                        ReplayVideoProvider.CONTENT_URI, 
                        REPLAY_DELETE_ID, 
                        new String[] {String.valueOf(id)});
                
                if (progressDialog != null) {
                    progressDialog.setProgress(++progress);
                }
            }
            
            // Dismissal is posted through uiHandler, after every id has been processed.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }
}
