/*
 * A view flipper that shows one of five panels (request load, loading, playback controls, error,
 * no file) while driving a MediaPlayer through its own State. A target can be a file, a path or a
 * URI, set in code or from XML attributes. Each target is checked against the extensions supported
 * on the running API level; a URI without an extension is checked by asking the server for its
 * content type. A local file is prepared at once; a remote target in LOCAL mode waits for the
 * listener to fetch it, while STREAM mode prepares straight from the URI. setCurrentState maps
 * each State to the shown panel and control icon, and the player's prepared, completion and error
 * callbacks feed back into it.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;

public class PLAudioPlayer extends ViewFlipper implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	public static enum State
	{
		READY_TO_LOAD, LOADING, READY, PLAYING, PAUSED, ERROR, NO_FILE
	}

	public static enum Mode
	{
		STREAM, LOCAL
	}

	public static interface PLAudioListener
	{
		public void onPlaybackComplete(PLAudioPlayer player);

		public void onError();

		public void onLoadFinished();

		public void onLoadRequested(Uri remoteTarget);
	}

	/**
	 * Indexes of the child panels, passed to setDisplayedChild. They must match the child order of
	 * the inflated layout.
	 */
	private static final int REQUEST_LOAD = 0, LOADING = 1, PLAYBACK = 2,
			ERROR = 3, NO_FILE = 4;

	private static final ImmutableList<String> SUPPORTED_FORMATS_ALL = ImmutableList.of("3gp", "mp4", "m4a", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "wav");

	// Formats supported only on newer API levels
	private static final ImmutableList<String> SUPPORTED_FORMATS_4PLUS	= ImmutableList.of("mkv", "mka");
	private static final ImmutableList<String> SUPPORTED_FORMATS_41PLUS	= ImmutableList.of("aac");

	private Handler handler = new Handler();
	private MediaPlayer player;
	private Button requestLoad;
	private ImageButton internalControl;
	private TextView current, length;
	private SeekBar seekbar;
	private PLAudioListener listener;
	private State currentState;
	private File target;
	private Uri _remoteTarget;
	private int externalControlID = -1;
	private Mode	mode = Mode.LOCAL;
	
	/**
	 * Moves the seek bar to the playback position and reposts itself every 25 ms. It stops when
	 * removed with removeCallbacks or when the player is null.
	 */
	private final Runnable progressUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			if(player != null && seekbar != null)
			{
				seekbar.setProgress(player.getCurrentPosition());
				handler.postDelayed(this, 25);
			}
		}
	};
	
	public PLAudioPlayer(Context context)
	{
		this(context, null);
	}
	
	public PLAudioPlayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The panels are added to this flipper itself, so the lookups below find them.
		LayoutInflater.from(context).inflate(R.layout.plaudioplayer, this, true);
		
		requestLoad = (Button) findViewById(R.id.request_load);
		current = (TextView) findViewById(R.id.audio_position);
		length = (TextView) findViewById(R.id.audio_length);
		seekbar = (SeekBar) findViewById(R.id.audio_seekbar);
		internalControl = (ImageButton) findViewById(R.id.audio_control);
		internalControl.setOnClickListener(this);

		// Update the touch delegate for this player.
		Rect area = new Rect();
		// Widens the control's hit rect left and right by the row padding, and sends touches in
		// that area to the control.
		internalControl.getHitRect(area);

		// Expand touch area
		int padding = (int) getResources().getDimension(R.dimen.row_padding);
		area.left -= padding;
		area.right += padding;
		setTouchDelegate(new TouchDelegate(area, internalControl));

		seekbar.setOnSeekBarChangeListener(this);
		
		requestLoad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no listener the button does nothing.
				if(listener != null)
				{
					listener.onLoadRequested(_remoteTarget);
					setCurrentState(State.LOADING);
				}
			}
		});
		
		// A mode of 0 means STREAM. Mode is read before the target is set, so a URI given here is
		// handled in its mode.
		TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.PLAudioPlayer);
		if(myAttrs.hasValue(R.styleable.PLAudioPlayer_playbackMode))
			mode = myAttrs.getInt(R.styleable.PLAudioPlayer_playbackMode, 1) == 0 ? Mode.STREAM : Mode.LOCAL;
		
		// A path wins over a URI when both are given. With neither, the no-file panel shows.
		if(myAttrs.hasValue(R.styleable.PLAudioPlayer_audioPath))
			setTarget(myAttrs.getString(R.styleable.PLAudioPlayer_audioPath));
		else if(myAttrs.hasValue(R.styleable.PLAudioPlayer_audioUri))
			setTarget(Uri.parse(myAttrs.getString(R.styleable.PLAudioPlayer_audioUri)));
		else
			setCurrentState(State.NO_FILE);
		
		// Only hides the built-in button. false leaves it visible.
		useExternalControl(myAttrs.getBoolean(R.styleable.PLAudioPlayer_externalControl, false));
		myAttrs.recycle();
	}
	
	@Override
	public void setAutoStart(boolean autoStart)
	{
	}
	
	@Override
	public boolean isAutoStart()
	{
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the progress loop first, so it cannot read a released player.
		handler.removeCallbacks(progressUpdate);
		if(player != null)
		{
			player.release();
			player = null;
			// Released as after an error: nothing stops it again, and the next setupPlayer makes
			// a new one.
			currentState = State.ERROR;
		}
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClick(View v)
	{
		if(currentState == State.PLAYING)
			pause();
		else
			play();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Shows the player's position, not the progress argument, in whole seconds. For example,
		// 65,300 ms gives 65, shown as 1:05.
		current.setText(DateUtils.formatElapsedTime(player == null ? 0l : player.getCurrentPosition() / 1000));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Pauses while dragging but leaves currentState as PLAYING, so onStopTrackingTouch can
		// tell whether to resume.
		if(player.isPlaying())
			player.pause();
		handler.removeCallbacks(progressUpdate);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		player.seekTo(seekBar.getProgress());
		if(isPlaying())
		{
			player.start();
			handler.post(progressUpdate);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Rewinds and sizes the seek bar in milliseconds, the same unit progressUpdate writes.
		player.seekTo(0);
		seekbar.setProgress(player.getCurrentPosition());
		seekbar.setMax(player.getDuration());
		length.setText(DateUtils.formatElapsedTime(player.getDuration() / 1000));
		current.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
		setCurrentState(State.READY);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The listener is told first. The player then rewinds and returns to READY, so play() can
		// start it again.
		if(listener != null)
			listener.onPlaybackComplete(this);
		handler.removeCallbacks(progressUpdate);
		player.seekTo(0);
		seekbar.setProgress(0);
		setCurrentState(State.READY);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		setCurrentState(State.ERROR);
		if(listener != null)
			listener.onError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void setTarget(File file)
	{
		target = file;
		
		// The extension is the text after the last dot, lower-cased: "Talk.MP3" gives "mp3". A
		// name without a dot is checked whole. An existing file is prepared now; a missing one
		// waits for a load request.
		if(target == null)
			setCurrentState(State.NO_FILE);
		
		else if(!checkSupported(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase()))
		{
			setErrorMessage("Unsupported file type");
			setCurrentState(State.ERROR);
		}
		else if(target.exists())
		{
			setCurrentState(State.LOADING);
			setupPlayer();
		}
		else
			setCurrentState(State.READY_TO_LOAD);
	}
	
	public void setTarget(String path)
	{
		setTarget(path == null ? null : new File(path));
	}

	// Check the extension; if there is none, ask the server for the mime type.
	public void setTarget(Uri remoteTarget)
	{
		// A URI target replaces any file target.
		_remoteTarget = remoteTarget;
		target = null;

		if(remoteTarget != null)
		{
			// An empty result sends the check to the server instead.
			String extension = MimeTypeMap.getFileExtensionFromUrl(remoteTarget.toString()).toLowerCase();
			boolean checkFailed = false;

			if(PLUtil.validateString(extension))
			{
				if(!checkSupported(extension))
				{
					checkFailed = true;
					setErrorMessage("Unsupported file type");
					setCurrentState(State.ERROR);
				}
			}
			else
			{
				// First, register a receiver to play the file if it loads successfully.
				final MimeTypeCheckReceiver receiver = new MimeTypeCheckReceiver();
				// Registered before the request starts, so a fast answer is not missed.
				PLUtil.registerReceiver(receiver, "MimeCheck");
				PLUtil.execute(new Runnable()
				{
					public void run()
					{
						try
						{
							HttpURLConnection connection = (HttpURLConnection) new URL(_remoteTarget.toString()).openConnection();
							// The request sends the app's auth token in a header and reads only
							// the content type.
							connection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
							connection.connect();
							String type = connection.getContentType();
							connection.disconnect();

							Intent intent = new Intent("MimeCheck");
							intent.putExtra("mimeType", type);
							PLUtil.sendBroadcast(intent);
						}
						catch(IOException ioException)
						{
							PLLog.printStackTrace(ioException);
							// No answer comes, so this check's receiver is released here.
							PLUtil.unregisterReceiver(receiver);
						}
					}
				});
			}

			// This runs even while the server check is pending. The panel shows READY_TO_LOAD or
			// LOADING until the receiver may switch it to ERROR.
			if(!checkFailed)
			{
				// In stream mode, play directly instead of asking the listener to load it.
				if(this.mode == Mode.LOCAL)
				{
					setCurrentState(State.READY_TO_LOAD);
					setErrorMessage("Error loading audio");
				}
				else
				{
					setErrorMessage("Unable to stream audio");
					setCurrentState(State.LOADING);
					setupPlayer();
				}
			}
		}
	}
	
	private void setupPlayer()
	{
		// An existing player is reused: it is stopped if playing and reset to idle so a new source
		// can be set. A new player gets this view as its prepared, completion and error listener.
		if(player != null)
		{
			if(player.isPlaying())
				player.stop();
			player.reset();
		}
		else
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		
		try
		{
			if(this.mode == Mode.LOCAL)
			{
				FileDescriptor fd = (new FileInputStream(target)).getFD();
				
				try
				{
					player.setDataSource(fd);
				}
				catch(IllegalStateException observed)
				{
					// On an IllegalStateException the player is reset and the call is tried once
					// more. A second failure propagates.
					player.reset();
					player.setDataSource(fd);
				}
			}
			else
			{
				try
				{
					player.setDataSource(getContext(), _remoteTarget);
				}
				catch(IllegalStateException observed)
				{
					player.reset();
					player.setDataSource(getContext(), _remoteTarget);
				}
			}
			
			player.prepareAsync(); // Goes to onPrepared method
		}
		catch(IOException e)
		{
			PLLog.printStackTrace(e);
			// An I/O failure takes the same path as a player error: the ERROR panel, then
			// listener.onError.
			onError(player, 0, 0);
		}
	}
	
	public void setListener(PLAudioListener listener)
	{
		this.listener = listener;
	}
	
	public void useExternalControl(boolean usingExternalControl)
	{
		if(usingExternalControl)
			internalControl.setVisibility(View.GONE);
	}
	
	/**
	 * Command to initiate playback. Must be called after load
	 */
	public void play()
	{
		// A STREAM player with no URI is forced to ERROR, which the switch below then ignores.
		if(mode == Mode.STREAM && _remoteTarget == null)
			setCurrentState(State.ERROR);
		
		// Only READY and PAUSED start playback. Every other state, PLAYING included, does nothing.
		switch(currentState)
		{
		default:
			break;
		case PAUSED:
		case READY:
			player.start();
			handler.post(progressUpdate);
			setCurrentState(State.PLAYING);
			break;
		}
	}
	
	public void pause()
	{
		if(currentState == State.PLAYING)
		{
			player.pause();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.PAUSED);
		}
	}
	
	public void stop()
	{
		if(currentState == State.PLAYING)
		{
			player.stop();
			// Prepared again after stop so the next play() can start; onPrepared rewinds to 0 and
			// sets READY.
			player.prepareAsync();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.LOADING);
		}
	}
	
	public void reset()
	{
		target = null;
		_remoteTarget = null;
		
		// After an error the player is released, and the next setupPlayer creates a new one.
		// Before the first load there is no player.
		if(player != null && currentState != State.ERROR)
			player.reset();
		else if(player != null)
		{
			player.release();
			player = null;
		}
		setCurrentState(State.NO_FILE);
	}
	
	public boolean isPlaying()
	{
		return currentState == State.PLAYING;
	}
	
	public void startLoading()
	{
		setCurrentState(State.LOADING);
	}
	
	public State getCurrentState()
	{
		return currentState;
	}

	/**
	 * READY has no break: it resets the seek bar and tells the listener loading finished, then
	 * shares PAUSED's play icon and playback panel.
	 */
	private void setCurrentState(State newState)
	{
		currentState = newState;
		
		switch(currentState)
		{
		case READY:
			seekbar.setProgress(0);
			if(listener != null)
				listener.onLoadFinished();
		case PAUSED:
			internalControl.setImageResource(R.drawable.ic_play);
			setDisplayedChild(PLAYBACK);
			break;
		case READY_TO_LOAD:
			setDisplayedChild(REQUEST_LOAD);
			break;
		case LOADING:
			setDisplayedChild(LOADING);
			break;
		case PLAYING:
			internalControl.setImageResource(R.drawable.ic_pause);
			setDisplayedChild(PLAYBACK);
			break;
		case ERROR:
			setDisplayedChild(ERROR);
			break;
		case NO_FILE:
			setDisplayedChild(NO_FILE);
			
		default:
			break;
		}
	}
	
	/**
	 * Changes only the error text and the mode used by later loads. A player already prepared
	 * keeps its source.
	 */
	public void setMode(Mode mode)
	{
		this.mode = mode;
		if(mode == Mode.LOCAL)
			setErrorMessage("Error loading audio");
		else
			setErrorMessage("Unable to stream audio");
	}
	
	private void setErrorMessage(String message)
	{
		((TextView) this.findViewById(R.id.error_message)).setText(message);
	}
	
	/**
	 * Flipping is turned off here and in the overrides below, so panels change only through
	 * setCurrentState.
	 */
	@Override
	public boolean isFlipping()
	{
		return false;
	}
	
	@Override
	public void setFlipInterval(int milliseconds)
	{
	}
	
	@Override
	public void startFlipping()
	{
	}
	
	@Override
	public void stopFlipping()
	{
	}

	/**
	 * "aac" on API 16 is not in the base list. The ICS check keeps it failed, and the JB check
	 * then passes it. "mkv" passes at the ICS check, so the JB check is skipped. Below API 14,
	 * both fail.
	 */
	private boolean checkSupported(String extension)
	{
		boolean checkFailed = false;

		if(!SUPPORTED_FORMATS_ALL.contains(extension))
		{
			checkFailed = true;

			if(Build.VERSION.SDK_INT	>=	Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// Now check for ICS+ only extensions.
				checkFailed = !SUPPORTED_FORMATS_4PLUS.contains(extension);
			}

			if(checkFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// Now check for JB+ only extensions.
				checkFailed = !SUPPORTED_FORMATS_41PLUS.contains(extension);
			}
		}

		return !checkFailed;
	}

	private class MimeTypeCheckReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A type the map does not know gives a null extension, which no list contains, so the
			// unsupported error shows.
			String mimeType = intent.getStringExtra("mimeType"),
					extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

			if(checkSupported(extension))
			{
				// Supported. Start loading the stream; in LOCAL mode the file waits for the
				// listener to load it (READY_TO_LOAD, set by setTarget).
				if(mode == Mode.STREAM)
				{
					setErrorMessage("Unable to stream audio");
					setCurrentState(State.LOADING);
					setupPlayer();
				}
			}
			else
			{
				setErrorMessage("Unsupported file type");
				setCurrentState(State.ERROR);
			}
			// Each receiver handles one answer and then unregisters itself.
			PLUtil.unregisterReceiver(this);
		}
	}
}
