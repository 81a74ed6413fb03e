/*
 * Shows inbox messages one per page, all drawn from a single cursor over the inbox query, and
 * opens at the row whose _id matches the launching intent's "id" extra. Showing a page marks that
 * message read in the local table and, for non-anonymous messages, through the Api. The cursor
 * positions it marked are sent back in the result as "readIndices". Deleting flags the row,
 * reports its position as "deletedIndex" and finishes. Each page's fragment fills itself from a
 * snapshot of its cursor row, fetching the full body in the background when plainText is empty,
 * and can download an audio attachment and play it in a dialog with a seek bar.
 */
package net.dorrilin.rowland;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.widget.PLViewPager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class MessageViewPager extends PLFragmentActivity implements ViewPager.OnPageChangeListener {

	private PLViewPager mPager;
	private Cursor messageCursor;
	/**
	 * Cursor positions this activity marked as read, in the order they were handled; the list is
	 * placed on resultIntent in onCreate.
	 */
	private ArrayList<Integer> readRowIndices = new ArrayList<Integer>();
    /**
     * Reused for every read update in onPageSelected, so it is cleared before each use.
     */
    private ContentValues mContentValues = new ContentValues();
	/**
	 * Audio state is kept on the activity because the fragment's task, the seek bar listener, the
	 * polling thread and onPause/onDestroy all reach it; isAudioPlaying ends the polling loop, and
	 * isAudioSeekBarTracking stops polling from overwriting the bar while the user drags it.
	 */
	private MessageFragment.DownloadAndPlayAudioTask mDownloadAndPlayAudioTask;
	private MediaPlayer mPlayer;
	private boolean isAudioPlaying = false;
	private boolean isAudioSeekBarTracking = false;
	private Dialog audioDialog;
    /**
     * The same object is passed to setResult, so extras added to it later, such as deletedIndex,
     * travel back with the result.
     */
    private Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved fragment state reaches the superclass, so pages are always
		// rebuilt from a fresh cursor.
		super.onCreate(null);
		setContentView(R.layout.article_pager);

		mPager = (PLViewPager) findViewById(R.id.article_pager);
		// The adapter is attached before messageCursor is assigned; its getCount returns 0 while
		// the cursor is still null.
		mPager.setAdapter(new MessagePagerAdapter());
		mPager.setPagingEnabled(false);
		mPager.setOnPageChangeListener(this);

		ArrayList<Integer> rowIndices = new ArrayList<Integer>();
		messageCursor = DataModel.SelectFromDB(Inbox.getInboxQuery());

        int startPosition = 0;
        // Linear scan for the requested id: with rows of _id 7, 4, 9 and extra 4, startPosition
        // becomes 1; with no match it stays 0. An empty cursor skips all of this and no result is
        // set.
        if (messageCursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            while (!messageCursor.isAfterLast()) {
                DatabaseUtils.cursorRowToContentValues(messageCursor, cv);
                if (cv.getAsInteger("_id") == getIntent().getIntExtra("id", 0))  {
                    startPosition = messageCursor.getPosition();
                    break;
                }
                messageCursor.moveToNext();
            }

            mPager.setCurrentItem(startPosition);

            //Mark this message as read
            onPageSelected(mPager.getCurrentItem());

            //Return the indices of the messages marked as read
            resultIntent.putExtra("readIndices", readRowIndices);
            // Called directly so the first message shown gets its title and is marked read.
            setResult(Activity.RESULT_OK, resultIntent);
        }
    }

	@Override
	protected void onPause() {
		// Dismissing the audio dialog runs its dismiss listener, which stops and releases the
		// player.
		if (audioDialog != null && audioDialog.isShowing()) {
			audioDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The audio task is cancelled with interruption allowed, and the dialog dismissal releases
		// any playing audio.
		super.onDestroy();
		if (messageCursor != null) {
			messageCursor.close();
		}
		if (mDownloadAndPlayAudioTask != null) {
			mDownloadAndPlayAudioTask.cancel(true);
		}
		if (audioDialog != null && audioDialog.isShowing()) {
			audioDialog.dismiss();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Keeps the menu in the inherited action_menu field; previous and next are only offered
		// when there is more than one message.
		action_menu = menu;
		menu.add(0, R.id.ab_trash,	 0, R.string.delete)			.setIcon(R.drawable.ic_menu_delete)	 .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (messageCursor.getCount() > 1){
			menu.add(0, R.id.ab_previous, 0, R.string.previous)	.setIcon(R.drawable.ic_menu_previous).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.ab_next,   0, R.string.next) 	.setIcon(R.drawable.ic_menu_next)	 .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
			case R.id.ab_previous:
				// Wraps around: with 5 messages, previous from position 0 goes to 4.
				mPager.setCurrentItem((mPager.getCurrentItem() - 1 >= 0) ? (mPager.getCurrentItem() - 1) : (messageCursor.getCount() - 1));
				break;
			case R.id.ab_next:
				// Wraps around: with 5 messages, next from position 4 gives (4 + 1) % 5 = 0.
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % messageCursor.getCount());
				break;
			case R.id.ab_trash:
				PLUtil.getAlertDialogBuilder(this)
						.setTitle(R.string.are_you_sure)
						.setMessage(R.string.delete_notification_confirmation_message)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
                                // The position is read when the user confirms, not when the menu
                                // item was tapped.
                                final int index = mPager.getCurrentItem();
                                final ContentValues cv = new ContentValues();
                                cv.put("deleted", 1);
                                final ContentValues curCV = getContentValuesAtPosition(index);
                                // The row is only flagged deleted=1, not removed; the Api delete
                                // is passed to PLUtil.Load and skipped for anonymous messages.
                                DataModel.UpdateInDB("Message", cv, "_id IN (" + curCV.getAsInteger("_id") + ")");
                                if (curCV.getAsInteger("anonymous") == 0) {
									PLUtil.Load(new Runnable() {
										public void run() {
											Api.InboxMessageDelete(curCV.getAsInteger("_id"));
										}
									});
                                }
                                resultIntent.putExtra("deletedIndex", index);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
					    .show();
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	/**
	 * The title shows a 1-based position, e.g. position 2 of 10 formats with 3 and 10.
	 */
	public void onPageSelected(final int position) {
		setTitle(getString(R.string.current_of_count, position + 1, messageCursor.getCount()));

		final ContentValues curCV = getContentValuesAtPosition(position);
		// Only rows whose read column is 0 are updated, added to readRowIndices and, when not
		// anonymous, reported to the Api.
		if (curCV.getAsInteger("read") == 0) {
			readRowIndices.add(position);
            mContentValues.clear();
            mContentValues.put("read", 1);
            DataModel.UpdateInDB("Message", mContentValues, "_id = " + curCV.getAsInteger("_id"));
            if (curCV.getAsInteger("anonymous") == 0) {
				PLUtil.Load(new Runnable() {
					public void run() {
						Api.InboxMessageMarkAsRead(curCV.getAsInteger("_id"));
					}
				});
            }
		}
	}

	public void onPageScrolled(int i, float f, int i1) {
		//Just here to satisfy the interface
	}

	public void onPageScrollStateChanged(int i) {
		//Just here to satisfy the interface
	}

	/**
	 * Moves the shared cursor, so any caller relying on its current position must not assume it
	 * stays put; the returned ContentValues is a fresh copy owned by the caller.
	 */
	private ContentValues getContentValuesAtPosition(int position) {
		messageCursor.moveToPosition(position);
		final ContentValues curCV = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(messageCursor, curCV);
		return curCV;
	}


	/**
	 * Each page gets a new MessageFragment built from a snapshot of its cursor row.
	 */
	private class MessagePagerAdapter extends FragmentStatePagerAdapter {

		public MessagePagerAdapter(){
			super(getSupportFragmentManager());
		}

		public Fragment getItem(int position) {
            return new MessageFragment(getContentValuesAtPosition(position));
		}

		public int getCount() {
			return messageCursor == null ? 0 : messageCursor.getCount();
		}
	}

	/**
	 * Inner class so it can use the activity's audio fields and dialogs.
	 */
	public class MessageFragment extends Fragment {

		private View messageView;
		private ContentValues contentValues;
		private LoadDetailTask loadDetailTask;

		public MessageFragment(ContentValues cv){
			if (cv != null) {
				// A null argument becomes an empty ContentValues, so later lookups return null
				// instead of failing on contentValues itself.
				contentValues = cv;

			} else {
                contentValues = new ContentValues();
			}
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
			messageView = inflater.inflate(R.layout.message_display, parentContainer, false);

			((WebView) messageView.findViewById(R.id.browser)).getSettings().setBuiltInZoomControls(true);
			((WebView) messageView.findViewById(R.id.browser)).getSettings().setPluginState(WebSettings.PluginState.ON);

			// A missing plainText means the full message body has not been fetched yet. The loading
			// child stays visible until LoadDetailTask finishes.
			if (!PLUtil.validateString(contentValues.getAsString("plainText"))) {
				((ViewSwitcher) messageView.findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
				loadDetailTask = new LoadDetailTask();
				// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
				// lets several pages fetch their detail in parallel.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					loadDetailTask.execute();
				} else {
					loadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				loadMessage();
			}

			return messageView;
		}

		@Override
		public void onDetach() {
			// Cancelling stops onPostExecute from running, so loadMessage never touches a detached
			// fragment's view.
			if (loadDetailTask != null) loadDetailTask.cancel(false);
			super.onDetach();
		}

		/**
		 * Fills the header rows and the WebView from contentValues, then switches away from the
		 * loading child; requires that messageView is already inflated.
		 */
		public void loadMessage(){
			((TextView) messageView.findViewById(R.id.message_subject)).setText(contentValues.getAsString("subject"));
			// The stored date is parsed with the API's format and shown as, for example, "Mar 05,
			// 2014 - 02:30 PM" followed by the zone.
			DateTime sent = DateTime.parse(contentValues.getAsString("date"), PLUtil.getApiDateFormat());
			((TextView) messageView.findViewById(R.id.message_date)).setText(sent.toString("MMM dd, yyyy - hh:mm a z"));
			((TextView) messageView.findViewById(R.id.message_sender)).setText(contentValues.getAsString("sender"));

			String regarding = contentValues.getAsString("regarding");
			float audioLength = contentValues.getAsFloat("audioLength");

			if (PLUtil.validateString(regarding)) {
				((TextView) messageView.findViewById(R.id.message_regarding)).setText(regarding);
			} else {
				// Rows are hidden together with their dividers so no empty line is left.
				messageView.findViewById(R.id.message_regarding_row).setVisibility(View.GONE);
				messageView.findViewById(R.id.message_regarding_row_divider).setVisibility(View.GONE);
			}

			if (audioLength == 0) {
				messageView.findViewById(R.id.message_audio_row).setVisibility(View.GONE);
				messageView.findViewById(R.id.message_audio_row_divider).setVisibility(View.GONE);
			} else {
				((TextView) messageView.findViewById(R.id.message_audio_label)).setText(String.format("%1$s (%2$s:%3$02d)", getString(R.string.audio), (int) audioLength / 60, (int) audioLength % 60));
				messageView.findViewById(R.id.message_audio_row).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// A new task for each tap, stored on the activity so onDestroy can cancel
						// it.
						mDownloadAndPlayAudioTask = new DownloadAndPlayAudioTask();
						mDownloadAndPlayAudioTask.execute();
					}
				});
			}

			String html = contentValues.getAsString("content");
			WebView webView = (WebView) messageView.findViewById(R.id.browser);
			// No base URL is given, so the HTML from the "content" column is loaded as is.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf8", null);
			((ViewSwitcher) messageView.findViewById(R.id.switcher)).setDisplayedChild(1);
		}

		/**
		 * Fetches the audio file path off the UI thread, then plays it on the UI thread inside a
		 * dialog; dismissing that dialog is the single place the player is stopped and released.
		 */
		class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
			private ProgressDialog progressDialog;

			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(
						MessageViewPager.this,
						"", getString(R.string.loading),
						true,
						true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the progress dialog interrupts the download.
								cancel(true);
							}
						});

				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
			}

			protected String doInBackground(Void... nothing) {
				// Api.InboxAudioGet yields a local file path, or null, which onPostExecute treats
				// as failure.
				return Api.InboxAudioGet(contentValues.getAsInteger("_id"));
			}

			protected void onPostExecute(String audioPath) {
				progressDialog.dismiss();

				if (audioPath == null) {
					PLUtil.getAlertDialogBuilder(getActivity())
						.setTitle(R.string.error)
						.setMessage("Could not download audio file.")
						.setNeutralButton(R.string.ok, null)
						.show()
						.setCanceledOnTouchOutside(false);
				} else {
					mPlayer = new MediaPlayer();
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mediaPlayer) {
							// Completion only dismisses the dialog; the dismiss listener does the
							// cleanup.
							audioDialog.dismiss();
						}
					});

					try {
						FileInputStream fis = new FileInputStream(audioPath);
						mPlayer.setDataSource(fis.getFD());
						// prepare is synchronous, so it blocks the UI thread until the file is
						// ready.
						mPlayer.prepare();
						mPlayer.setVolume(1.0f, 1.0f);
						mPlayer.start();
						isAudioPlaying = true;

						final LinearLayout linearLayout = (LinearLayout) PLUtil.GetInflater().inflate(R.layout.inbox_audio_progress, null);
						final SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.progress_bar);
						final TextView textViewCurrent = (TextView) linearLayout.findViewById(R.id.progress_text_current);
						final TextView textViewTotal = (TextView) linearLayout.findViewById(R.id.progress_text_total);
						// getDuration is in milliseconds and is integer-divided before becoming a
						// float: 125700 ms gives 125, shown as "2:05".
						float audioLength = mPlayer.getDuration() / 1000;
						textViewTotal.setText(String.format("%1$s:%2$02d", (int) audioLength / 60, (int) audioLength % 60));
						// Seek bar units are milliseconds, matching seekTo and getCurrentPosition.
						seekBar.setMax(mPlayer.getDuration());
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
								isAudioSeekBarTracking = true;
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
								isAudioSeekBarTracking = false;
								// Seeking happens only on release, and only while the player has
								// not been released.
								if (isAudioPlaying) mPlayer.seekTo(seekBar.getProgress());
							}
						});

						//Update the seek bar and current time while the audio plays
						new Thread(new Runnable() {
							public void run() {
								// Polls every 50 ms and posts each update to the UI thread; the
								// loop ends once the dismiss listener clears isAudioPlaying.
								while (isAudioPlaying) {
									try {
										Thread.sleep(50);
									} catch (Exception ignored) { }

									MessageViewPager.this.runOnUiThread(new Runnable() {
										public void run() {
											if (!isAudioSeekBarTracking) {
												// Checked again on the UI thread because the dialog
												// may have released the player between the poll and
												// this post running.
												if (isAudioPlaying && mPlayer != null) {
													int curPos = mPlayer.getCurrentPosition();
													seekBar.setProgress(curPos);
													float cur = curPos / 1000;
													textViewCurrent.setText(String.format("%1$s:%2$02d", (int) cur / 60, (int) cur % 60));
												}
											}
										}
									});
								}
							}
						}).start();

						audioDialog = PLUtil.getAlertDialogBuilder(MessageViewPager.this)
                                .setView(linearLayout)
                                .setPositiveButton(getString(R.string.cancel), null)
                                .create();
						audioDialog.setCanceledOnTouchOutside(false);
						audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialogInterface) {
								// The flag is cleared before release so the polling thread and the
								// seek listener stop using mPlayer.
								isAudioPlaying = false;
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}
						});
						audioDialog.show();

                    } catch (IOException e) {
                        // On failure only a log entry is written; no audio dialog is shown.
                        PLUtil.Log("**************************** IOException trying to play audio: " + e);
                        e.printStackTrace();
                    }
				}
			}
		}

        /**
         * Fetches the full message, copies its message, plaintext and audioLength fields into both
         * the fragment's values and a separate row update for the local table, then displays it.
         */
        private class LoadDetailTask extends AsyncTask<Void, Void, Boolean> {

			protected Boolean doInBackground(Void... nothing) {
				JSONObject msg = Api.InboxMessageGet(contentValues.getAsInteger("_id"));
				if (msg == null) {
					// A null result means the fetch failed; onPostExecute then shows the error
					// view.
					return false;
				} else {
					final ContentValues cv = new ContentValues();
					contentValues.put("content", msg.optString("message"));
					cv.put("content", msg.optString("message"));
					contentValues.put("plainText", msg.optString("plaintext"));
					cv.put("plainText", msg.optString("plaintext"));
					// A missing audioLength becomes 0, which hides the audio row in loadMessage.
					contentValues.put("audioLength", msg.optDouble("audioLength", 0));
					cv.put("audioLength", msg.optDouble("audioLength", 0));
					DataModel.UpdateInDB("Message", cv, "_id=" + contentValues.getAsInteger("_id"));
				}
				return true;
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					loadMessage();
				} else {
					// The error view is made visible while the switcher stays on its loading
					// child.
					messageView.findViewById(R.id.error).setVisibility(View.VISIBLE);
					((TextView) messageView.findViewById(R.id.error_message)).setText(getString(R.string.error_loading_message));
				}
			}
		}
	}
}
