/*
 * Plays sounds listed in AudioResources, keeping one Player per index. loadSound creates a player
 * on first use, realizes and prefetches it, sets the volume and loop count, and the player is
 * reused after that. play records the last requested index and loop count, so after stopAll the
 * sound can be restarted through resume. enabled gates play, start and resume, while stop, stopAll
 * and closeAll act regardless of it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	public static SoundManager instance = null;
	public boolean enabled = false;
	private Player[] players = null;
	private int volume = 100;
	private int currentIndex = -1;
	private int loopCount = 1;

	public SoundManager() {
		this.players = new Player[AudioResources.soundCount];
	}

	/**
	 * Any existing player at the index is first stopped, deallocated and closed, stepping down
	 * through its states. Errors are printed and swallowed; if one occurs after the player is
	 * created, the slot keeps that player as far as it got.
	 */
	private void loadSound(int index, int loops) {
		try {
			if(this.players[index] != null) {
				try {
					if(this.players[index].getState() == Player.STARTED) {
						this.players[index].stop();
					}

					if(this.players[index].getState() == Player.PREFETCHED) {
						this.players[index].deallocate();
					}

					if(this.players[index].getState() == Player.REALIZED || this.players[index].getState() == Player.UNREALIZED) {
						this.players[index].close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.players[index] = null;
				System.gc();
			}

			String mimeType = "audio/x-wav";
			String soundFile = AudioResources.soundFiles[index];
			// The type comes from the last three characters of the file name, lower-cased, and
			// unknown extensions keep audio/x-wav. Example: "a.MID" gives audio/midi.
			String fileExt = soundFile.substring(soundFile.length() - 3).toLowerCase();
			if(fileExt.equals("mid")) {
				mimeType = "audio/midi";
			} else if(fileExt.equals("mmf")) {
				mimeType = "audio/x-smaf";
			} else if(fileExt.equals("wav")) {
				mimeType = "audio/x-wav";
			} else if(fileExt.equals("mp3")) {
				mimeType = "audio/mpeg";
			}

			InputStream soundStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/sound/").append(soundFile).toString());
			// A missing resource leaves the slot null, and start checks for that.
			if(soundStream == null) {
				return;
			}

			this.players[index] = Manager.createPlayer(soundStream, mimeType);
			if(this.players[index].getState() != Player.REALIZED) {
				this.players[index].realize();
			}

			if(this.players[index].getState() != Player.PREFETCHED) {
				this.players[index].prefetch();
			}

			VolumeControl volCtrl = (VolumeControl)((Controllable)this.players[index]).getControl("VolumeControl");
			volCtrl.setLevel(this.volume);
			this.players[index].setLoopCount(loops);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The index and loops are recorded even while disabled, so a later resume plays the last
	 * requested sound. A sound already started is left running rather than restarted.
	 */
	public final void play(int index, int loops) {
		this.currentIndex = index;
		this.loopCount = loops;
		if(!this.enabled) {
			return;
		} else if(this.isPlaying(index)) {
			return;
		} else {
			if(this.players[index] == null) {
				this.loadSound(index, loops);
				System.out.println(">>> load sound Background");
			}

			this.start(index);
			System.out.println("play again");
		}
	}

	public final void resume() {
		// A slot that is empty again is rebuilt with the saved loop count; otherwise the existing
		// player is started again after stop.
		if(this.enabled && this.currentIndex >= 0 && this.currentIndex < AudioResources.soundCount) {
			if(this.players[this.currentIndex] == null) {
				this.play(this.currentIndex, this.loopCount);
			} else {
				this.start(this.currentIndex);
			}
		} else {
			return;
		}
	}

	public final void start(int index) {
		if(!this.enabled) {
			return;
		} else {
			try {
				if(this.players[index] != null) {
					this.players[index].start();
				} else {
					// A player created here plays once; play loads with its own loop count before
					// calling start.
					this.loadSound(index, 1);
					if(this.players[index] == null) {
						return;
					}

					this.players[index].start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void stop(int index) {
		try {
			if(this.players[index] == null) {
				return;
			}

			this.players[index].stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}

	}

	public final void stopAll() {
		for(int i = 0; i < AudioResources.soundCount; ++i) {
			this.stop(i);
		}

	}

	private boolean isPlaying(int index) {
		if(this.players[index] != null) {
			return this.players[index].getState() == Player.STARTED;
		} else {
			return false;
		}
	}

	/**
	 * Every player found is stopped, closed and its slot nulled, so a later play loads the sound
	 * again.
	 */
	public final void closeAll() {
		try {
			for(int i = 0; i < AudioResources.soundCount; ++i) {
				if(this.players[i] != null) {
					this.players[i].stop();
					this.players[i].close();
					this.players[i] = null;
				}
			}

			System.gc();
		} catch (MediaException e) {
			System.out.println((new StringBuffer()).append("ERROR=").append(e).toString());
		}

	}
}
