/*
 * Mimics preparation only by a TCP probe: setDataSource keeps the URI, prepareAsync's thread
 * connects and posts the outcome to the main looper, where release's flag drops a late callback.
 */
package wseemann.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the FFmpegMediaPlayer library, which no registry serves here: a player is a
 * renderer, so this one plays nothing. prepareAsync opens its source in the background (for
 * rtmp:// the host and port, 1935 by default) and reports onPrepared on the main thread when
 * the source answers, onError when it does not. Only the members IntercomService calls.
 */
public class FFmpegMediaPlayer {
	private static final int MEDIA_ERROR_UNKNOWN = 1;

	public interface OnPreparedListener {
		void onPrepared(FFmpegMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(FFmpegMediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(FFmpegMediaPlayer mp, int what, int extra);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Uri source;
	private OnPreparedListener onPreparedListener;
	private OnErrorListener onErrorListener;
	private float volume = 1.0f;
	private volatile boolean released;

	public void setWakeMode(Context context, int mode) {
	}

	public void setAudioStreamType(int streamType) {
	}

	public void setDataSource(String path) throws IOException, IllegalArgumentException {
		source = Uri.parse(path);
		if (source.getHost() == null) {
			throw new IllegalArgumentException("no host in " + path);
		}
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void prepareAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean answered = sourceAnswers();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (released) {
							return;
						}
						if (answered && onPreparedListener != null) {
							onPreparedListener.onPrepared(FFmpegMediaPlayer.this);
						} else if (!answered && onErrorListener != null) {
							onErrorListener.onError(FFmpegMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
						}
					}
				});
			}
		}, "FFmpegMediaPlayer").start();
	}

	private boolean sourceAnswers() {
		int port = source.getPort();
		if (port == -1) {
			port = "rtmp".equals(source.getScheme()) ? 1935 : 80;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(source.getHost(), port), 5000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void start() {
		// plays nothing
	}

	public void setVolume(float leftVolume, float rightVolume) {
		// Only the left value is kept and nothing reads it, unlike the library's player, which
		// applies both channel volumes.
		volume = leftVolume;
	}

	public void release() {
		released = true;
	}
}
