/*
 * Drives one reused MediaPlayer for video, tied to one source string at a time. playSurface and
 * playHolder first call configure, which stops whatever source was playing, stores the new source
 * and options, and installs completion and prepared listeners that hand their work to the main
 * thread. They then set the output and data source and start asynchronous preparation with
 * preparing set. pauseIfCurrent, resumeIfCurrent and stopIfCurrent act only when given the current
 * source. The paused and preparing flags decide whether the prepared callback or resume starts
 * playback, and looping is done by hand on completion rather than by the player.
 */
package com.a.d.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ads.util.AdLogger;
import com.ads.util.ViewUtils;
import com.lannetro.cache.AdPlaybackTracker;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class PlayerController {
	
	private MediaPlayer mediaPlayer = null;
	private String source = null;
	private boolean looping = false;
	private Context context = null;
	private boolean muted = false;

	/**
	 * Wall-clock time of the last completion callback, used to drop completions that arrive within
	 * a second of the previous one.
	 */
	private long lastEventTime = 0;
	private boolean preparing = false;
	private boolean paused = false;
	/**
	 * Bound to the main looper, so callbacks that arrive on another thread are reposted here.
	 */
	private Handler handler = null;
	
    public PlayerController(Context context) {
    	this.context = context;
        mediaPlayer = new MediaPlayer();
        handler = new Handler(Looper.getMainLooper());
    }
    
    private void onPlaybackCompleted(ProgressCallback progressCallback,
    		MediaPlayer ad, MediaPlayer.OnCompletionListener completionListener,
    		boolean hardwareAccelerated) {
    	try {
        	boolean signalEvent = false;
        	long currentTimeMillis = System.currentTimeMillis();
        	// The gap is measured from the previous callback, not the previous signalled one.
        	// Completions at 0, 500 and 1600 ms signal, stay silent, then signal again, since 1600
        	// is 1100 after 500. The first call signals because lastEventTime starts at 0.
        	if (Math.abs(currentTimeMillis - lastEventTime) >= 1000) {
        		signalEvent = true;
        	}
        	
        	lastEventTime = currentTimeMillis;
        	if (signalEvent && progressCallback != null) {
        		progressCallback.onProgress(ad.getCurrentPosition());
        	}
        	
        	// Restarts happen here because configure turns the player's own looping off;
        	// AdManager's isPlaybackFinished ends the loop, and completion is then reported
        	// instead.
        	if (looping) {
        		if (AdManager.getInstance(context).isPlaybackFinished()) {
        			if (signalEvent && completionListener != null) {
                		completionListener.onCompletion(ad);
                	}
        			
        		} else {
        			if (hardwareAccelerated) {
        	    		// Only the playSurface path rewinds with seekTo; the playHolder path
        	    		// restarts with start alone.
        	    		ad.seekTo(0);
        	    	}
        	    	
        	    	ad.start();
        		}
        		
        	} else if (signalEvent && completionListener != null) {
        		completionListener.onCompletion(ad);
        	}
        	
    	} catch (Throwable e) {
    		AdLogger.error(e);
    	}
    }
    
    /**
     * A prepare callback is ignored if its source was replaced, or if it was stopped while
     * preparing, which clears preparing. Paused while preparing, it prepares without starting.
     */
    private void onPlaybackPrepared(String source, AdPlaybackTracker playbackTracker,
    		MediaPlayer ad, int startOffset, boolean hardwareAccelerated,
    		MediaPlayer.OnPreparedListener preparedListener) {
    	try {
    		if (!isCurrentSource(source) || !preparing) {
        		return;
        	}
    		
    		// Clearing it turns any repeat callback for this prepare into a no-op and lets
    		// resumeIfCurrent start the player directly from now on.
    		preparing = false;
    		
    		if (playbackTracker != null) {
    			// The duration is known only after preparation, so the tracker gets it here,
    			// before playback starts.
    			playbackTracker.setDuration(ad.getDuration());
    			playbackTracker.flushMoat();
    		}
        	
        	if (hardwareAccelerated) {
				// The same flag split as on completion: startOffset is applied only on the
				// playSurface path.
				ad.seekTo(startOffset);
			}
        	
        	if (!paused) {
        		ad.start();
        	}

            // A positive start offset means playback resumes mid-video, and it is reported as a
            // resume.
            if (playbackTracker != null && startOffset > 0) {
            	playbackTracker.onPlaybackResumed();
            }
        	
        	if (preparedListener != null) {
        		preparedListener.onPrepared(ad);
        	}
        	
    	} catch (Throwable e) {
    		AdLogger.error(e);
    	}
    }

    private boolean configure(final AdPlaybackTracker playbackTracker, final String source, float volume,
			boolean looping, final int startOffset,
			final MediaPlayer.OnPreparedListener preparedListener,
			final MediaPlayer.OnCompletionListener completionListener,
			MediaPlayer.OnErrorListener errorListener,
			final ProgressCallback progressCallback,
			final boolean hardwareAccelerated) {
    	boolean success = true;

    	try {
    		if (this.source != null) {
        		// Releases the previous source through the same path as an outside stop, resetting
        		// the player to idle so it can accept a new data source. The first call finds a
        		// fresh player that is already idle.
        		stopIfCurrent(this.source);
        	}
        	
        	// Any volume of 0 or below counts as muted: 0.0f sets muted, while 0.3f clears it.
        	if (volume > 0) {
        		muted = false;
        	} else {
        		muted = true;
        	}
        	
        	this.source = source;
        	this.looping = looping;
        	mediaPlayer.setVolume(volume, volume);
            // The player's looping stays off, so each loop end passes through onPlaybackCompleted,
            // where the debounce and the finished check run.
            mediaPlayer.setLooping(false);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer ad) {
                	try {
                		// Callbacks may arrive off the main thread; both branches end in the same
                		// handler, run on the main thread.
                		if (ViewUtils.isMainThread()) {
	                		onPlaybackCompleted(progressCallback, ad,
	                				completionListener, hardwareAccelerated);
	                		
	                	} else {
	                		final MediaPlayer currentAd = ad;
	                		handler.post(new Runnable() {
								@Override
								public void run() {
									onPlaybackCompleted(progressCallback, currentAd,
			                				completionListener, hardwareAccelerated);
								}
	                		});
	                	}
                	} catch (Exception e) {
                		AdLogger.error(e);
                	}
                }
            });
            
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer ad) {
					try {
						if (ViewUtils.isMainThread()) {
							// source is the value captured by this configure call, so a late
							// callback from an earlier call fails the current-source check and is
							// dropped.
							onPlaybackPrepared(source, playbackTracker, ad,
									startOffset, hardwareAccelerated,
									preparedListener);
							
						} else {
							final MediaPlayer currentAd = ad;
							handler.post(new Runnable() {
								@Override
								public void run() {
									onPlaybackPrepared(source, playbackTracker, currentAd,
											startOffset, hardwareAccelerated,
											preparedListener);
								}
							});
						}
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}
			});
    		
    	} catch (Exception e) {
    		AdLogger.error(e);
    		// On failure the calling play method skips setting the data source, so no preparation
    		// starts.
    		success = false;
    	}

        return success;
	}
    
    public synchronized int getDuration() {
    	return (mediaPlayer != null ? mediaPlayer.getDuration() : 0);
    }
    
    public synchronized void setSurface(Surface surface) {
    	if (mediaPlayer != null) {
    		mediaPlayer.setSurface(surface);
    	}
    }
    
    public synchronized void playSurface(AdPlaybackTracker playbackTracker,
    		String source, Surface touchSurface, float volume, String videoPath, boolean looping, int startOffset,
    		MediaPlayer.OnPreparedListener preparedListener,
    		MediaPlayer.OnCompletionListener completionListener,
    		MediaPlayer.OnErrorListener errorListener,
    		ProgressCallback progressCallback) {
    	try {
    		if (configure(playbackTracker, source, volume, looping, startOffset,
    				preparedListener, completionListener, errorListener,
    				progressCallback, true)) {
    			mediaPlayer.setSurface(touchSurface);
	            mediaPlayer.setDataSource(videoPath);
	            mediaPlayer.prepareAsync();
	            
	            // Set only after prepareAsync returns; if that throws, preparing stays false and
	            // any prepared callback is ignored.
	            preparing = true;
    		}
    		
    	} catch (Exception e) {
    		AdLogger.error(e);
    	}
    }
    
    public synchronized void playHolder(AdPlaybackTracker playbackTracker,
    		String source, SurfaceHolder surfaceHolder, float volume, String filePath, boolean looping, int startOffset,
    		MediaPlayer.OnPreparedListener preparedListener,
    		MediaPlayer.OnCompletionListener completionListener,
    		MediaPlayer.OnErrorListener errorListener,
    		ProgressCallback progressCallback) {
    	try {
    		if (configure(playbackTracker, source, volume, looping, startOffset,
    				preparedListener, completionListener, errorListener,
    				progressCallback, false)) {
    			// Unlike playSurface, this renders to a SurfaceHolder and opens the file itself,
    			// passing the player a descriptor rather than the path.
    			mediaPlayer.setDisplay(surfaceHolder);
            	
            	File videoFile = new File(filePath);
    			
    			FileInputStream fileInput = new FileInputStream(videoFile);
    	        if (fileInput != null) {
    	        	FileDescriptor fileDesc = fileInput.getFD();
    	        	try {
    	        		mediaPlayer.setDataSource(fileDesc);
    	        	} finally {
    	        		// MediaPlayer lets the caller close the descriptor once
    	        		// setDataSource(FileDescriptor) returns, so the stream is closed before
    	        		// preparing, and also when the player rejects the file.
    	        		fileInput.close();
    	        	}
    	            
    	            mediaPlayer.prepareAsync();
    	            
    	            preparing = true;
    	        }
    		}
            
    	} catch (Exception e) {
    		AdLogger.error(e);
    	}
    }
    
    public synchronized void setMuted(boolean muted) {
    	// This replaces any volume passed to a play method, using full volume when unmuted.
    	float volume = (muted ? 0.0f : 1.0f);
    	this.muted = muted;
    	if (mediaPlayer != null) {
    		mediaPlayer.setVolume(volume, volume);
    	}
    }
    
    public synchronized boolean isPlaying(String source) {
    	boolean result = false;
    	if (this.source != null && source.equals(this.source) &&
    			mediaPlayer != null) {
    		result = mediaPlayer.isPlaying();
    	}
    	
    	return result;
    }

    public synchronized int getCurrentPosition() {
    	return (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
    }
    
    public synchronized void resetSurface(Surface surface) {
    	if (mediaPlayer != null) {
    		mediaPlayer.pause();
    		// The player is paused around the surface swap and then started, so it plays
    		// afterwards even if it was paused before.
    		mediaPlayer.setSurface(surface);
    		mediaPlayer.start();
    	}
    }

    public synchronized boolean isCurrentSource(String source) {
    	return (this.source != null && this.source.equals(source));
    }
    
    public synchronized void pauseIfCurrent(String source) {
    	if (this.source != null && this.source.equals(source)) {
    		// Also holds a pending prepare, so a later prepared callback will not start
    		// playback until resumeIfCurrent.
    		paused = true;
    		if (mediaPlayer.isPlaying()) {
    			mediaPlayer.pause();
    		}
        }
    }
    
    public synchronized boolean isMuted() {
    	return muted;
    }
    
    public synchronized void resumeIfCurrent(String source) {
    	if (this.source != null && this.source.equals(source)) {
    		paused = false;
    		// While still preparing, the prepared callback starts playback.
    		if (!preparing && !mediaPlayer.isPlaying()) {
    			mediaPlayer.start();
    		}
    	}
    }
    
    public synchronized void stopIfCurrent(String source) {
        if (this.source != null && this.source.equals(source)) {
        		// The source and flags are cleared first, so callbacks still queued for this
        		// source fail the current-source and preparing checks.
        		this.source = null;
        		preparing = false;
        		paused = false;
        		
    			try {
    				if (mediaPlayer.isPlaying()) {
            			mediaPlayer.stop();
            		}

    				// reset returns the player to the idle state that setDataSource needs on the
    				// next play. Errors from stop or reset are ignored, so the listeners below are
    				// still cleared.
    				mediaPlayer.reset();

    			} catch (Throwable e) {

    			}
    			
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
        }
    }
    
    public interface ProgressCallback {
    	/**
    	 * Receives the player position in milliseconds, only from completion events and never less
    	 * than a second apart.
    	 */
    	public void onProgress(int positionMs);
    }
}
